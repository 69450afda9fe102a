package app.ui;

/**
 * Kind of territory: a state, a disputed area, or another territory.
 */
public enum TerritoryKind {
    STATE,      // Staat
    DISPUTED,   // umstritten
    TERRITORY   // Gebiet
}
