/*
 * Holds the fifteen colour ints of one theme, each chosen in the constructor from a fixed pair of
 * constants by the dark flag. Because the fields are final, switching themes needs a new instance.
 */
package app.ui;

public final class ThemeColors {
    public final int background;
    public final int surface;
    public final int text;
    public final int textSecondary;
    public final int onPrimary;
    public final int primary;
    public final int card;
    public final int accent;
    public final int border;
    public final int divider;
    public final int highlight;
    public final int error;
    public final int chip;
    public final int outline;
    public final int shadow;

    public ThemeColors(boolean dark) {
        this.background = dark ? -15855854 : -591879;
        this.surface = dark ? -15066079 : -1;
        this.text = dark ? -1249550 : -15394787;
        this.textSecondary = dark ? -6578006 : -9801605;
        // onPrimary and primary take mirrored values: each uses the constant that the other uses
        // in the opposite theme.
        this.onPrimary = dark ? -1 : -15394787;
        this.primary = dark ? -15394787 : -1;
        this.card = dark ? -14013132 : -1249551;
        this.accent = dark ? -12964073 : -2331;
        this.border = dark ? -15191260 : -1510166;
        this.divider = dark ? -8595814 : -14774722;
        this.highlight = dark ? -11912686 : -135992;
        this.error = dark ? -11654 : -7710208;
        this.chip = dark ? -14276305 : -1184015;
        this.outline = dark ? -14539476 : -15394787;
        this.shadow = dark ? -13618115 : -13749701;
    }
}
