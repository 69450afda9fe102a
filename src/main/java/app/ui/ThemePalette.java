/*
 * Fixed colour values chosen once at construction by a single dark flag; every field is a final
 * int, so a palette never changes after it is built.
 */
package app.ui;

/**
 * Colour palette for the light or the dark theme.
 */
public final class ThemePalette {
    public final int backgroundPrimary;
    public final int backgroundSecondary;
    public final int surface;
    public final int surfaceVariant;
    public final int onSurface;
    public final int onPrimary;
    public final int outline;
    public final int accent;
    public final int accentSoft;
    public final int textPrimary;
    public final int textMuted;
    public final int success;
    public final int warning;
    public final int divider;
    public final int highlight;

    /**
     * Each field takes one of two constants by the flag and nothing else is read, so two palettes
     * built with the same flag hold the same values; equals is not overridden, so they still
     * compare unequal.
     */
    public ThemePalette(boolean dark) {
        backgroundPrimary = dark ? -15855854 : -591879;
        backgroundSecondary = dark ? -15066079 : -1;
        surface = dark ? -1249550 : -15394787;
        surfaceVariant = dark ? -6578006 : -9801605;
        onPrimary = dark ? -1 : -15394787;
        onSurface = dark ? -15394787 : -1;
        outline = dark ? -14013132 : -1249551;
        accent = dark ? -12964073 : -2331;
        accentSoft = dark ? -15191260 : -1510166;
        divider = dark ? -8595814 : -14774722;
        highlight = dark ? -11912686 : -135992;
        warning = dark ? -11654 : -7710208;
        success = dark ? -14276305 : -1184015;
        textMuted = dark ? -14539476 : -15394787;
        textPrimary = dark ? -13618115 : -13749701;
    }
}
