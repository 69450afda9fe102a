/*
 * UiAction that carries one text string.
 */
package app.ui;

public final class TextAction extends UiAction {
    public final String text;

    public TextAction(String s) {
        text = s;
    }
}
