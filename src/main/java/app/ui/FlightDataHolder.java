/*
 * Bundles a required EventDataset with three of the maps passed in: sc becomes sections, lc cache,
 * pd pending and the last map listeners. Only ds is checked.
 */
package app.ui;

import java.util.HashMap;
import java.util.LinkedHashMap;

import m.Checks;

// The fifth constructor argument is not kept.
public final class FlightDataHolder {
	public final EventDataset dataSource; 
	public final LinkedHashMap sections;
	public final HashMap cache; 
	public final LinkedHashMap pending; 
	public final LinkedHashMap listeners;

	public FlightDataHolder(EventDataset ds, LinkedHashMap sc,HashMap lc,LinkedHashMap pd,LinkedHashMap dwhDelta,LinkedHashMap lsinDelta) { 
		Checks.checkParam(ds, "ds");this.dataSource = ds;
		this.sections = sc; cache = lc; pending = pd;this.listeners=lsinDelta;}}
