/*
 * Platform entry class with no body of its own; all behaviour comes from MainActivity.
 */
package uk.brivoto.reiseapps;


public final class AppStart extends MainActivity {}
