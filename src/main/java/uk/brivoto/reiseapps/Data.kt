package uk.brivoto.reiseapps

// App-weiter Bezug auf die Regions-Codes.
@Volatile
var regionRef: Set<String> = emptySet()
