/*
 * List row holding one text string fixed at construction.
 */
package app.ui;

public final class TextBlock extends ListRow {

    public final String text;

    public TextBlock(String text) {
        super();
        this.text = text;
    }
}
