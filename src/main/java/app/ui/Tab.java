/*
 * Six fixed screen tabs; declaration order sets each constant's ordinal.
 */
package app.ui;

public enum Tab {
    HOME,
    TRIPS,
    EVENTS,
    ROOMS,
    MINE,
    MORE;

    private Tab() {
    }
}
