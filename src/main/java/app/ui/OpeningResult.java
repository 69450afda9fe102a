/*
 * Value pairing an OpenState with its display text, equal when both the state and the text match.
 */
package app.ui;

public final class OpeningResult {

    public final OpenState state;
    public final String text;

    public OpeningResult(OpenState state, String text) {
        this.state = state;
        this.text = text;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OpeningResult)) {
            return false;
        }
        OpeningResult result = (OpeningResult) other;
        if (this.state != result.state) {
            return false;
        }
        return m.g_2.a(this.text, result.text);
    }

    @Override
    public final int hashCode() {
        // text must be non-null here; the state's hash is weighted by 31 so the two fields mix.
        return this.text.hashCode() + this.state.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "Result(state=" + this.state + ", text=" + this.text + ")";
    }
}
