/*
 * List row holding one text string fixed at construction.
 */
package app.ui;

public final class TextNote extends ListRow {

    public final String text;

    public TextNote(String text) {
        super();
        this.text = text;
    }
}
