/*
 * Rebuilds the filter panel inside layout each time b runs, adding rows of chips in a fixed order.
 * The rows are an optional kind row, then period, region and radius, an optional event type row,
 * and finally sort and bookmark. Each chip is marked selected by comparing its key with the
 * matching state holder. Its click action receives that holder together with selectionState.
 * Region and event type counts come from trips narrowed to the current category, so they change
 * whenever the category does.
 */
package app.ui;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TripListBuilder implements l.a_2 {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final Country region;
    /**
     * Entries are cast to Pride during filtering, so every element must be one.
     */
    public final List trips;
    public final boolean showArt;
    public final m.m_2 regionState;
    public final m.m_2 categoryState;
    public final m.m_2 eventTypeState;
    public final m.m_2 selectionState;
    /**
     * Passed to ItemLookup together with the filtered trips when continent counts are built.
     */
    public final HashMap counts;
    public final m.j_2 bookmarkState;
    public final m.l_2 periodState;
    /**
     * Handed unchanged to the radius and sort actions.
     */
    public final double[] coordinates;
    public final m.l_2 radiusState;
    public final m.m_2 sortState;

    public TripListBuilder(final LinearLayout layout, final boolean showArt, final MainActivity activity, final List trips, final Country region, final m.m_2 regionState, final m.m_2 categoryState, final m.m_2 eventTypeState, final m.j_2 bookmarkState, final m.m_2 selectionState, final m.l_2 periodState, final HashMap counts, final m.l_2 radiusState, final double[] coordinates, final m.m_2 sortState) {
        this.activity = activity;
        this.layout = layout;
        this.showArt = showArt;
        this.trips = trips;
        this.region = region;
        this.regionState = regionState;
        this.categoryState = categoryState;
        this.eventTypeState = eventTypeState;
        this.bookmarkState = bookmarkState;
        this.selectionState = selectionState;
        this.periodState = periodState;
        this.counts = counts;
        this.radiusState = radiusState;
        this.coordinates = coordinates;
        this.sortState = sortState;
    }

    @Override
    public final Object b() {
        // Existing views are removed first, so calling b again replaces the panel instead of
        // appending to it.
        this.layout.removeAllViews();
        // The kind row appears only when showArt is set and EventsView.isLgbtqEnabled returns true
        // for the activity.
        if (this.showArt && EventsView.isLgbtqEnabled(this.activity)) {
            final String artTitle = EventHelper.formatText("Art");
            final a.b_2[] kinds = new a.b_2[] {
                new a.b_2("allg", EventHelper.formatText("\ud83c\udf84 Für alle")),
                new a.b_2("fest", EventHelper.formatText("\ud83c\udf89 Veranstaltungen")),
                new a.b_2("pride", EventHelper.formatText("\ud83c\udff3\ufe0f\u200d\ud83c\udf08 Pride & CSD"))
            };
            final Iterable kindList = b.j_2.v(kinds);
            final ArrayList kindChips = new ArrayList(b.k.z(kindList, 10));
            // Each kind chip uses DeferredAction4 kind 0, which stores the key in categoryState
            // and clears the event type unless the key is fest.
            for (final a.b_2 kind : (Iterable<a.b_2>) kindList) {
                final String key = (String) kind.a;
                kindChips.add(AppListViews.createChip(this.activity, (String) kind.b, m.g_2.a(this.categoryState.b, key), new DeferredAction4(this.categoryState, key, this.eventTypeState, this.selectionState)));
            }
            EventHelper.addHorizontalRow(this.layout, this.activity, artTitle, kindChips);
        }
        final String periodTitle = EventHelper.formatText("Zeitraum");
        // Chip order follows this array, and periodLabel supplies each label. A chip is selected
        // only when periodState.a equals its value exactly.
        final Iterable periods = b.j_2.v(new Integer[] { 0, -1, -3, -2, 7, 30, 92 });
        final ArrayList periodChips = new ArrayList(b.k.z(periods, 10));
        for (final Number number : (Iterable<Number>) periods) {
            final int days = number.intValue();
            final String label = EventHelper.periodLabel(this.activity, days);
            periodChips.add(AppListViews.createChip(this.activity, label, this.periodState.a == days, new PeriodSelectAction(this.periodState, days, this.selectionState)));
        }
        EventHelper.addHorizontalRow(this.layout, this.activity, periodTitle, periodChips);
        final ArrayList list = new ArrayList();
        for (final Object next : this.trips) {
            // Only trips matching categoryState feed the counts below; no period, radius or
            // bookmark check is applied to this list.
            if (EventText.matchesCategory((Pride)next, (String)this.categoryState.b)) {
                list.add(next);
            }
        }
        // Maps continent codes to counts, and a code without an entry gets no chip.
        final LinkedHashMap continentCounts = a.d_2.i(new ItemLookup(list, this.counts, 0));
        final ArrayList list2 = new ArrayList();
        // The country chip appears only when a region is known. Its count n is the number of
        // category-matching trips with the same country code, so 3 matches end the label with (3).
        if (this.region != null) {
            int n;
            if (list.isEmpty()) {
                n = 0;
            }
            else {
                n = 0;
                for (final Pride trip : (ArrayList<Pride>) list) {
                    if (trip.countryCode.equals(this.region.code) && ++n < 0) {
                        b.j_2.x();
                        throw null;
                    }
                }
            }
            // Selected when regionState holds land.
            list2.add(AppListViews.createChip(this.activity, this.region.flag + " " + this.region.name + " (" + n + ")", m.g_2.a(this.regionState.b, "land"), new RenderModeTask(this.regionState, this.selectionState, 0)));
        }
        // The worldwide chip is always added and is selected when regionState holds welt.
        list2.add(AppListViews.createChip(this.activity, EventHelper.formatText("\ud83c\udf0d Weltweit"), m.g_2.a(this.regionState.b, "welt"), new RenderModeTask(this.regionState, this.selectionState, 1)));
        // Continent chips follow the order of Continents.continentCodes, not the order of the
        // count map.
        for (final String code : (List<String>) Continents.continentCodes) {
            final Integer count = (Integer) continentCounts.get(code);
            if (count != null) {
                final Object icon = ((Map) Continents.continentIcons).get(code);
                final String name = Continents.continentName(code);
                list2.add(AppListViews.createChip(this.activity, icon + " " + name + " (" + count + ")", m.g_2.a(this.regionState.b, code), new FieldUpdater(this.regionState, code, this.selectionState, 0)));
            }
        }
        EventHelper.addHorizontalRow(this.layout, this.activity, EventHelper.formatText("Region"), list2);
        final String radiusTitle = EventHelper.formatText("Umkreis");
        final Iterable radii = b.j_2.v(new Integer[] { 0, 100, 300, 1000 });
        final ArrayList radiusChips = new ArrayList(b.k.z(radii, 10));
        for (final Number number : (Iterable<Number>) radii) {
            final int km = number.intValue();
            // 0 means no distance limit; any other value fills the km pattern, so 300 is passed as
            // the argument of bis {0} km.
            final String label = km == 0 ? EventHelper.formatText("Jede Entfernung") : EventHelper.formatText("bis {0} km", Integer.valueOf(km));
            radiusChips.add(AppListViews.createChip(this.activity, label, this.radiusState.a == km, new RadiusSelectAction(km, this.coordinates, this.activity, this.radiusState, this.selectionState)));
        }
        EventHelper.addHorizontalRow(this.layout, this.activity, radiusTitle, radiusChips);
        // The event type row is built only for the fest category.
        if (m.g_2.a(this.categoryState.b, "fest")) {
            final LinkedHashMap typeCounts = a.d_2.i(new ListSource(list, 0));
            final ArrayList list4 = new ArrayList();
            // Alle Arten is selected when the event type is the empty string, which
            // DeferredAction4 sets when leaving fest.
            list4.add(AppListViews.createChip(this.activity, EventHelper.formatText("Alle Arten"), ((CharSequence)this.eventTypeState.b).length() == 0, new RenderModeTask(this.eventTypeState, this.selectionState, 2)));
            for (final String type : (List<String>) EventText.festivalKeys) {
                final Integer count = (Integer) typeCounts.get(type);
                if (count != null) {
                    list4.add(AppListViews.createChip(this.activity, EventText.localizedName(type) + " (" + count + ")", m.g_2.a(this.eventTypeState.b, type), new FieldUpdater(this.eventTypeState, type, this.selectionState, 1)));
                }
            }
            // The row is shown only with at least two type chips besides Alle Arten; with a single
            // type, list4 holds 2 chips and the row is skipped.
            if (list4.size() > 2) {
                EventHelper.addHorizontalRow(this.layout, this.activity, EventHelper.formatText("Art der Veranstaltung"), list4);
            }
        }
        final String sortTitle = EventHelper.formatText("Sortieren");
        // Each key becomes its label through sortLabel and goes to FilterChoiceAction together
        // with the coordinates and activity.
        final Iterable sortKeys = b.j_2.v(new String[] { "km", "datum", "name", "chat" });
        final ArrayList sortChips = new ArrayList(b.k.z(sortKeys, 10));
        for (final String key : (Iterable<String>) sortKeys) {
            final String label = EventHelper.sortLabel(this.activity, key);
            sortChips.add(AppListViews.createChip(this.activity, label, m.g_2.a(this.sortState.b, key), new FilterChoiceAction(key, this.coordinates, this.activity, this.sortState, this.selectionState, 3)));
        }
        EventHelper.addHorizontalRow(this.layout, this.activity, sortTitle, sortChips);
        final String bookmarkTitle = EventHelper.formatText("Merkliste");
        final String bookmarkLabel = "⭐ ".concat(EventHelper.formatText("Nur gemerkte Termine"));
        // The bookmark row holds a single chip whose selected state comes from bookmarkState.a.
        EventHelper.addHorizontalRow(this.layout, this.activity, bookmarkTitle, a.d_2.k(AppListViews.createChip(this.activity, bookmarkLabel, this.bookmarkState.a, new MapDialogTask(this.bookmarkState, this.selectionState, 0))));
        return a.g_2.c;
    }
}
