/*
 * Pairs an EventStatus with a text as an immutable value. Equality needs the same state instance
 * and texts that are equal by Checks.areEqual. The hash is 31 times the state's hash plus the
 * text's hash, and toString prints both fields.
 */
package app.ui;

import m.Checks;

public final class Result {

    public final EventStatus state;
    public final String text;

    public Result(EventStatus state, String text) {
        this.state = state;
        this.text = text;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Result)) {
            return false;
        }
        Result other = (Result) obj;
        if (this.state != other.state) {
            return false;
        }
        if (!Checks.areEqual(this.text, other.text)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.text.hashCode() + (this.state.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Result(state=" + this.state + ", text=" + this.text + ")";
    }
}
