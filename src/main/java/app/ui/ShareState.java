/*
 * Holds the dataset and the maps built for sharing in final fields. Of the constructor arguments,
 * only ds is checked for null.
 */
package app.ui;

import java.util.HashMap;
import java.util.LinkedHashMap;

import arrays.Intrinsics;

/** Haelt den Datensatz und die Zuordnungen, die beim Teilen gebraucht werden. */
public final class ShareState {
    public final Dataset ds;
    public final LinkedHashMap byId;
    public final HashMap trips;
    public final LinkedHashMap byKey;
    public final LinkedHashMap pending;

    /**
     * The given references are stored without copying, so this holder and its caller share the
     * same map objects.
     */
    public ShareState(Dataset ds, LinkedHashMap byId, HashMap trips2, LinkedHashMap byKey, LinkedHashMap order, LinkedHashMap pending) {
        Intrinsics.checkNotNullParameter(ds, "ds");
        this.ds = ds;
        this.byId = byId;
        this.trips = trips2;
        this.byKey = byKey;
        this.pending = pending;
    }
}
