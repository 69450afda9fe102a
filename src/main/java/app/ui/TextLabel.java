/*
 * Content row holding a text string and two flags, all fixed at construction.
 */
package app.ui;

public final class TextLabel extends ContentRow {

    public final String text;
    public final boolean flagB;
    public final boolean flagC;

    public TextLabel(String text, boolean flagB, boolean flagC) {
        super();
        this.text = text;
        this.flagB = flagB;
        this.flagC = flagC;
    }
}
