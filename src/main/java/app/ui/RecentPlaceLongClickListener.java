/*
 * Long-click handler. Kinds 0 and 1 open the country menu for the stored Country and City. Every
 * other kind removes the place string in first from the newline-separated "recentPlaces"
 * preference and then calls the MapDialogTask stored in second. Every branch returns true, which
 * consumes the long click.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

import b.CollectionsKt;
import regex.StringsKt;

/**
 * Long-Klick: kind 0 und 1 oeffnen das Menue zu Land und Stadt, kind 2 entfernt einen Ort aus
 * den zuletzt genutzten Orten.
 */
public final class RecentPlaceLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final Object second;
    public final Object first;
    public final int kind;

    public RecentPlaceLongClickListener(MainActivity activity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean onLongClick(View v) {
        if (kind == 0) {
            EventHelper.showCountryMenu(this.activity, (Country) first, (City) second);
            return true;

        } else if (kind == 1) {
            EventHelper.showCountryMenu(this.activity, (Country) first, (City) second);
            return true;

        } else {
            MainActivity activity = this.activity;
            String string = activity.getPrefs().getString("recentPlaces", "");
            // A null result is treated as an empty list.
            if (string == null) {
                string = "";
            }
            Iterable places = StringsKt.L(string, new String[]{"\n"}, 0, 6);
            // Leere Zeilen und den lange gedrueckten Ort weglassen
            ArrayList<String> remaining = new ArrayList<>();
            for (Object o : places) {
                String s = (String) o;
                // The comparison is exact, so every line equal to the pressed place is removed,
                // including duplicates.
                if (!StringsKt.isBlank(s) && !s.equals((String) first)) {
                    remaining.add(s);
                }
            }
            activity.getPrefs().edit().putString("recentPlaces", CollectionsKt.I(remaining, "\n", null, null, null, 62)).apply();
            ((MapDialogTask) second).call();
            return true;
        }
    }
}
