/*
 * UiAction that carries one integer id.
 */
package app.ui;

public final class IdResult extends UiAction {
    final public int id;

    public IdResult(int id) {
        super();
        this.id = id;
    }
}
