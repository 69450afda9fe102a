/*
 * Outcome states of an opening-hours check; UNKNOWN is used when the hours text cannot be read.
 */
package app.ui;

public enum OpenState {
    OPEN,
    CLOSED,
    UNKNOWN;

    private OpenState() {
    }
}
