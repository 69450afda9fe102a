package uk.brivoto.reiseapps;

import app.ui.MainActivity;

/**
 * Adds nothing of its own; every behaviour is inherited from MainActivity.
 */
public final class AppStart extends MainActivity {}
