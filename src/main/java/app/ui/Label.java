/*
 * Content row holding one text string fixed at construction.
 */
package app.ui;

public final class Label extends ContentRow {

    public final String text;

    public Label(String text) {
        super();
        this.text = text;
    }
}
