/*
 * Rebuilds the rows behind a PlaceAdapter. It maps each chat room's "raum" to its "n" count,
 * filters rooms.value by the current search text and sorts the result by sortKey. Unless
 * mainActivity.hasPendingPermission is set, it caps the list at 25. It then builds a count row,
 * month headers, entries, a more row and a distance caption, stores them in the result holder and
 * notifies the adapter. EventsView.chatRooms and searchQuery are read again on each invoke, so
 * RoomsLoadTask can call invoke after new rooms load.
 */
package app.ui;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import arrays.Intrinsics;
import arrays.ObjectHolder;
import base.Compare;
import base.Unit;
import collections.CollectionUtil;
import functions.ActionCallback;
import functions.BiCallback;
import regex.StringUtils;
import sorting.KeyComparator;

public final class RoomListBuilder implements ActionCallback {
    public final ObjectHolder roomCounts;
    public final ObjectHolder rooms;
    public final String query;
    public final MappingFunction matcher;
    public final String sortKey;
    public final MainActivity activity;
    public final boolean useLocation;
    public final boolean allowHome;
    public final SimpleDateFormat monthParser;
    public final SimpleDateFormat monthFormatter;
    public final boolean showDistance;
    public final Country origin;
    public final ObjectHolder result;
    public final PlaceAdapter adapter;
    public final double[] coordinates;

    public RoomListBuilder(ObjectHolder objectHolder, ObjectHolder objectHolder2, String query, MappingFunction matcher, String sortKey, MainActivity mainActivity, boolean useLocation, boolean allowHome, SimpleDateFormat simpleDateFormat, SimpleDateFormat simpleDateFormat2, boolean showDistance, Country country, ObjectHolder objectHolder3, PlaceAdapter placeAdapter, double[] coordinates) {
        this.roomCounts = objectHolder;
        this.rooms = objectHolder2;
        this.query = query;
        this.matcher = matcher;
        this.sortKey = sortKey;
        this.activity = mainActivity;
        this.useLocation = useLocation;
        this.allowHome = allowHome;
        this.monthParser = simpleDateFormat;
        this.monthFormatter = simpleDateFormat2;
        this.showDistance = showDistance;
        this.origin = country;
        this.result = objectHolder3;
        this.adapter = placeAdapter;
        this.coordinates = coordinates;
    }

    @Override
    public final Object invoke() {
        ObjectHolder roomCounts = this.roomCounts;
        ObjectHolder rooms = this.rooms;
        String query = this.query;
        MappingFunction matcher = this.matcher;
        String sortKey = this.sortKey;
        MainActivity mainActivity = this.activity;
        boolean useLocation = this.useLocation;
        boolean allowHome = this.allowHome;
        SimpleDateFormat monthParser = this.monthParser;
        SimpleDateFormat monthFormatter = this.monthFormatter;
        boolean showDistance = this.showDistance;
        Country origin = this.origin;
        ObjectHolder result = this.result;
        PlaceAdapter placeAdapter = this.adapter;
        double[] coordinates = this.coordinates;
        // The map is rebuilt from EventsView.chatRooms on every call. A duplicate room keeps the
        // last count, and when no rooms are loaded the map is empty.
        HashMap hashMap = new HashMap();
        ArrayList<JSONObject> chatRooms = EventsView.chatRooms;
        if (chatRooms != null) {
            for (JSONObject room : chatRooms) {
                hashMap.put(room.optString("raum"), room.optInt("n"));
            }
        }
        roomCounts.value = hashMap;
        // With an empty trimmed query every room is kept. Otherwise the PrideSearch matches are
        // kept in their rooms.value order, not in search-result order.
        String trim = StringUtils.trim(EventsView.searchQuery).toString();
        List prides;
        if (trim.length() == 0) {
            prides = (List) rooms.value;
        } else {
            ObjectHolder searchInstance = PrideSearch.INSTANCE;
            Set set = CollectionUtil.toSet(PrideSearch.search((List) rooms.value, trim, query, matcher));
            Iterable iterable = (Iterable) rooms.value;
            Collection collection = new ArrayList();
            for (Object obj3 : iterable) {
                if (set.contains((Pride) obj3)) {
                    collection.add(obj3);
                }
            }
            prides = (List) collection;
        }
        // string switch on the sort key: "km", "chat" or "name"
        int hashCode = sortKey.hashCode();
        // Any other key, including "datum", keeps the incoming order.
        if (hashCode != 3426) {
            if (hashCode != 3052376) {
                if (hashCode == 3373707 && sortKey.equals("name")) {
                    LocaleSettings localeSettings = LocaleSettings.INSTANCE;
                    Collator collator = Collator.getInstance(LocaleSettings.locale);
                    CollatorComparator byName = new CollatorComparator(0, collator);
                    // The comparator is built from a Collator for LocaleSettings.locale, so the
                    // order follows that locale's rules and not raw character codes.
                    prides = (List) CollectionUtil.sortedWith(prides, new KeyComparator(1, byName));
                }
            } else if (sortKey.equals("chat")) {
                // The chat sort is built from the room counts computed above; the km sort uses the
                // given coordinates.
                prides = (List) CollectionUtil.sortedWith(prides, new SortComparator(3, new SortComparator(1, roomCounts)));
            }
        } else if (sortKey.equals("km")) {
            prides = (List) CollectionUtil.sortedWith(prides, new SortComparator(2, new SortComparator(0, coordinates)));
        }
        ArrayList arrayList2 = new ArrayList();
        // The first row always carries the full match count, not the number of rows shown.
        arrayList2.add(new IdResult(prides.size()));
        // The whole sorted list is published, even when only part of it is displayed.
        EventsView.emptyList = prides;
        // For example, 40 matches without the flag show 25 entries, and hasMore becomes true.
        List<Pride> displayList = mainActivity.hasPendingPermission ? prides : CollectionUtil.take(prides, 25);
        boolean hasMore = prides.size() > displayList.size();
        ArrayList<BiCallback> rows = new ArrayList<>();
        if (prides.isEmpty()) {
            // An empty list gets exactly one message: the useLocation text first; then, when
            // allowHome is false and the search is empty, the nothing-upcoming text; otherwise the
            // no-match hint.
            arrayList2.add(new TextAction(useLocation ? EventHelper.formatText("Noch nichts gemerkt. Tippe bei einem Termin auf \u2606.") : !allowHome && trim.length() <= 0 ? EventHelper.formatText("Gerade steht kein Termin an.") : EventHelper.formatText("Nichts gefunden. Versuch es mit dem Namen der Stadt oder des Landes.")));
        } else if (sortKey.equals("datum")) {
            // Dates earlier than today are clamped to today, so past entries fall under the
            // current month. Each outer pass finds the run [i, end) whose clamped dates share
            // their first 7 characters and adds one header followed by one row per entry. Only
            // neighbouring entries are grouped, so a month that comes back later in the list gets
            // a second header.
            String todayText = EventText.dateOffset(0);
            int i = 0;
            while (i < displayList.size()) {
                Object event = displayList.get(i);
                String x = EventText.effectiveDate((Pride) event);
                Intrinsics.checkNotNullParameter(x, "a");
                if (x.compareTo(todayText) < 0) {
                    x = todayText;
                }
                String monthKey = StringUtils.take(x, 7);
                int end = i;
                // The inner loop starts at i, and entry i always matches its own key, so end is at
                // least i + 1 and the outer loop always moves forward.
                while (end < displayList.size()) {
                    String d2 = EventText.effectiveDate(displayList.get(end));
                    Intrinsics.checkNotNullParameter(d2, "a");
                    if (d2.compareTo(todayText) < 0) {
                        d2 = todayText;
                    }
                    if (!StringUtils.take(d2, 7).equals(monthKey)) {
                        break;
                    }
                    end++;
                }
                Date parsed = null;
                try {
                    // Day 15 is appended to turn the year-month key into a full date. If parsing
                    // fails, only the header is dropped and the entries are still added.
                    parsed = monthParser.parse(monthKey + "-15");
                } catch (Exception ignored) {
                }
                if (parsed != null) {
                    String formatted = monthFormatter.format(parsed);
                    Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
                    // The first letter is title-cased in the app locale, because in some locales
                    // the formatter returns month names in lower case.
                    if (formatted.length() > 0) {
                        char first = formatted.charAt(0);
                        LocaleSettings localeSettings = LocaleSettings.INSTANCE;
                        String titleCase = String.valueOf(Compare.titlecase(first, LocaleSettings.locale));
                        String substring = formatted.substring(1);
                        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                        formatted = titleCase + substring;
                    }
                    rows.add(new CollatorComparator(1, formatted));
                }
                while (i < end) {
                    event = displayList.get(i);
                    rows.add(new BoolPairFactory((Pride) event, 0));
                    i = i + 1;
                }
                i = end;

            }
        } else {
            // For sort keys other than "datum", each displayed entry becomes a row with no month
            // headers.
            for (Pride pride : displayList) {
                rows.add(new BoolPairFactory(pride, 1));
            }
        }
        // Each row gets isFirst and isLast flags. The last row is marked last only when no more
        // row follows, so with 25 of 40 shown no row is marked last.
        int m = rows.size();
        for (int i2 = 0; i2 < m; i2++) {
            BiCallback row = rows.get(i2);
            arrayList2.add(row.invoke(Boolean.valueOf(i2 == 0), Boolean.valueOf((i2 == rows.size() - 1) && !hasMore)));
        }
        if (hasMore) {
            arrayList2.add(new IndexLabel(prides.size()));
        }
        // The caption names the selected city only when a saved place matches both the origin's
        // country code and the city name; the first match ends the search. Otherwise it refers to
        // the user's own location.
        if (showDistance) {
            City city = mainActivity.selectedCity;
            boolean isSavedPlace = false;
            if (origin != null && city != null) {
                List list = mainActivity.getData().places;
                if (!list.isEmpty()) {
                    Iterator it = list.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            Pride pride = (Pride) it.next();
                            if (pride.countryCode.equals(origin.code) && pride.localCode.equals(city.name)) {
                                isSavedPlace = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            arrayList2.add(new Label(isSavedPlace && city != null ? EventHelper.formatText("Entfernung ab {0}", city.name) : EventHelper.formatText("Entfernung ab deinem Standort")));
        }
        // The result is replaced before notifyDataSetChanged, so the adapter reads the new rows.
        result.value = arrayList2;
        placeAdapter.notifyDataSetChanged();
        return Unit.INSTANCE;
    }
}
