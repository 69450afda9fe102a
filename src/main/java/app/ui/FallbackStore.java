/*
 * Shared singleton of StoreBase that adds no members of its own.
 */
package app.ui;

public final class FallbackStore extends StoreBase {

    public static final FallbackStore INSTANCE = new FallbackStore();

}
