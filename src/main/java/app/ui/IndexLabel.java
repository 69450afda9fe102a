/*
 * Content row holding one integer index fixed at construction.
 */
package app.ui;

public final class IndexLabel extends ContentRow {

    public final int index;

    public IndexLabel(int index) {
        super();
        this.index = index;
    }
}
