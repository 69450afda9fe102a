/*
 * Three zone kinds; ordinal() follows declaration order, from 0 for STATE to 2.
 */
package app.ui;

public enum ZoneType {
    STATE,
    DISPUTED,
    TERRITORY
}
