/*
 * Names the six main tab constants, HOME through MORE, in declaration order.
 */
package app.ui;

public enum MainTab {
    HOME,
    TRIPS,
    EVENTS,
    ROOMS,
    MINE,
    MORE
}
