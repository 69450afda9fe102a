/*
 * AbstractBase subtype carrying a single immutable text string.
 */
package app.ui;

public final class TextPart extends AbstractBase {

    public final String text;

    public TextPart(String text) {
        this.text = text;
    }
}
