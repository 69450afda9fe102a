/*
 * List row holding one text string fixed at construction.
 */
package app.ui;

public final class DetailText extends ListRow {

    public final String text;

    public DetailText(String text) {
        super();
        this.text = text;
    }
}
