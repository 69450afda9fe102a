/*
 * A single callback whose accept call picks one of six UI actions by mode: sharing a country or
 * region app list, showing search results, shifting a calendar month and redrawing, posting a
 * background task, storing a date value, or editing a pack item. The casts in each branch fix what
 * target, extra and owner must hold, so a builder only works when it is built with the matching
 * combination. Each branch returns Unit.INSTANCE unless a cast or the draw check throws.
 */
package app.ui;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import arrays.Intrinsics;
import arrays.ObjectHolder;
import callbacks.ActionCallback;
import callbacks.AddressCallback;
import collections.CollectionUtil;
import core.Pair;
import core.Unit;
import regex.StringUtils;

public final class ShareIntentBuilder implements AddressCallback {
    public final int mode;
    public final Object target;
    public final Object owner;
    public final Object extra;

    @Override
    public final Object accept(Object obj) {
        switch (this.mode) {
            // Mode 0 receives a platform string, with target an optional Region, extra the Country
            // and owner the MainActivity. A region's name takes precedence over the country's name
            // in both the subject and the title.
            case 0: {
                String s = (String) obj;
                Intent intent = new Intent("android.intent.action.SEND").setType("text/plain");
                Region region = (Region) this.target;
                Country country = (Country) this.extra;
                Intent subjectIntent = intent.putExtra("android.intent.extra.SUBJECT",
                        EventHelper.formatText("Apps für {0}", region != null ? region.name : country.name));
                MainActivity activity = (MainActivity) this.owner;
                Iterable entries = (Iterable) EventHelper.buildCountryList(activity.getData(), country, region, activity.getHiddenCategories()).first;
                ArrayList available = new ArrayList<>();
                for (Object element : entries) {
                    Pair pair = (Pair) element;
                    // Drops entries whose usage is "no"; when the platform is "ios" it also drops
                    // every entry that has a downloadUrl.
                    if (!((AppEntry) pair.first).usage.equals("no") && (!s.equals("ios") || ((AppEntry) pair.first).downloadUrl == null)) {
                        available.add(element);
                    }
                }
                ArrayList preferred = new ArrayList<>();
                for (Object element : available) {
                    Pair pair = (Pair) element;
                    AppEntry app = (AppEntry) pair.first;
                    // Because && binds tighter than ||, an entry is preferred if it is essential,
                    // owned or in category "entry", or if the paired Boolean is true whatever
                    // those flags are.
                    if (!app.usage.equals("no") && (app.essential || app.owned || app.category.equals("entry")) || (Boolean) pair.second) {
                        preferred.add(element);
                    }
                }
                // Preferred entries are shown when any exist; otherwise all available entries are
                // used, limited via CollectionUtil.take with 15.
                List shown = CollectionUtil.take(preferred.isEmpty() ? available : preferred, 15);
                StringBuilder text = new StringBuilder();
                String countryName = country.name;
                String title = EventHelper.formatText("Apps für {0}", region != null ? region.name : countryName);
                text.append(country.flag + " " + title);
                text.append(region != null ? " (" + countryName + ")" : "");
                text.append("\n\n");
                for (Pair pair : (List<Pair>) shown) {
                    AppEntry a = (AppEntry) pair.first;
                    text.append("• ");
                    text.append(a.name);
                    String str2 = a.note;
                    if (!StringUtils.isBlank(str2)) {
                        text.append(": ");
                        text.append(StringUtils.take(str2, 80));
                    }
                    String str3 = EventHelper.getStoreLink(a);
                    if (str3 != null) {
                        text.append("\n  ");
                        text.append(str3);
                    }
                    text.append("\n");
                }
                // The remainder is counted against available, not preferred: with 22 available and
                // 10 shown it appends "… und 12 weitere.".
                if (available.size() > shown.size()) {
                    text.append("\n" + EventHelper.formatText("… und {0} weitere.", Integer.valueOf(available.size() - shown.size())) + "\n");
                }
                String value = text.append("\n" + EventHelper.formatText("Alle Apps:") + " ").append(EventHelper.buildShareUrl(country, region)).append("\n").append(EventHelper.formatText("Gefunden mit LocalAppFinder")).toString();
                Intent putExtra = subjectIntent.putExtra("android.intent.extra.TEXT", value);
                // Any exception from launching the chooser becomes a toast instead of propagating.
                try {
                    activity.startActivity(Intent.createChooser(putExtra, EventHelper.formatText("Teilen")));
                } catch (Exception e) {
                    EventHelper.showToast(activity, EventHelper.formatText("Teilen ist hier nicht möglich"));
                }
                return Unit.INSTANCE;
            }
            case 1: {
                String it = (String) obj;
                EventHelper.showSearchResults((LinearLayout) this.target, (TextView) this.extra, (MainActivity) this.owner, it);
                return Unit.INSTANCE;
            }
            case 2: {
                // Calendar field 2 is MONTH, so the received number shifts the date by that many
                // months. The holder in extra is then cleared, and the draw callback stored in
                // owner's holder runs.
                int number = (Integer) obj;
                ((Calendar) this.target).add(2, number);
                ((ObjectHolder) this.extra).name = "";
                Object draw = ((ObjectHolder) this.owner).name;
                // The draw holder must be filled before this callback fires; an empty holder
                // raises the uninitialized-property exception.
                if (draw == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("draw");
                    throw null;
                }
                ((ActionCallback) draw).run();
                return Unit.INSTANCE;
            }
            case 3: {
                String s = (String) obj;
                MainActivity activity = (MainActivity) this.owner;
                activity.mainHandler.post(new BackgroundTask2(activity, s, (LinearLayout) this.target, (GlobeView) this.extra, 6));
                return Unit.INSTANCE;
            }
            case 4: {
                String v = (String) obj;
                // Stores the value under this builder's fixed key, then refreshes the label for
                // that key using the second map held in owner.
                HashMap map = (HashMap) this.target;
                String key = (String) this.extra;
                map.put(key, v);
                AppUtils.updateDateLabel(map, (HashMap) this.owner, key);
                return Unit.INSTANCE;
            }
            // Mode 5, and any other unmatched mode, sets the pack item's text, marks the trip as
            // updated and re-renders the whole screen.
            default: {
                String s = (String) obj;
                ((PackItem) this.target).text = s;
                TripStore store = TripStore.INSTANCE;
                Trip trip = (Trip) this.extra;
                MainActivity activity = (MainActivity) this.owner;
                store.markUpdated(activity, trip);
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Argument order: the second parameter fills extra and the third fills owner.
     */
    public ShareIntentBuilder(Object obj, Object extra, Object owner, int mode) {
        this.mode = mode;
        this.target = obj;
        this.extra = extra;
        this.owner = owner;
    }

    public ShareIntentBuilder(LinearLayout target, GlobeView extra, MainActivity owner) {
        this.mode = 3;
        this.owner = owner;
        this.target = target;
        this.extra = extra;
    }

    public ShareIntentBuilder(PackItem pack, MainActivity activity, Trip trip) {
        this.mode = 5;
        this.target = pack;
        this.owner = activity;
        this.extra = trip;
    }
}
