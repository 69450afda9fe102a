/*
 * AbstractBase subtype carrying one immutable integer id.
 */
package app.ui;

public final class IdPart extends AbstractBase {
    public final int id;

    public IdPart(int id) {
        this.id = id;
    }
}
