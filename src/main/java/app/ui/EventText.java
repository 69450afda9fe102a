/*
 * Decides which events still lie ahead, narrows them by country and city, picks the date an event
 * stands for and builds its display texts. Dates are kept as yyyy-MM-dd strings, so plain string
 * comparison matches calendar order, and today comes from the device's default calendar. An event
 * carries a list of single days, a start with an optional end, or an empty start, which means the
 * date is still open. An open event uses only its month and the year prefix of last. Parsing uses
 * Locale.ROOT; display uses Localizer.locale.
 */
package app.ui;

import arrays.HashUtil;
import arrays.Intrinsics;
import collections.CollectionUtil;
import collections.CollectionsKt;
import regex.IntParser;
import regex.StringUtils;

/** Datums-Logik rund um Events: Filter,
 * Anzeige-Strings und Derived-Werte. Abhaengig von der aktuellen Locale
 * (Datums-Formatierung) und vom EventHelper-Lokalisierungs-Layer (formatText). */
public abstract class EventText {
    /**
     * Keys that festivalLabel shows with a name; localizedName has a text for each of them.
     */
    public static final java.util.List<String> festivalKeys =
            CollectionsKt.listOf(new String[]{"xmas", "nye", "carn", "party", "circuit", "bear", "fetish", "lesbian", "ski"});

    public static boolean isFest(Pride p) { return Intrinsics.areEqual(p.type, "fest"); }

    public static String localizedName(String k) {
        Intrinsics.checkNotNullParameter(k, "k");
        // Unknown keys come back unchanged, so a key such as "pride" is shown as is.
        return Intrinsics.areEqual(k, "xmas") ? EventHelper.formatText("Weihnachtsmarkt")
                : Intrinsics.areEqual(k, "nye") ? EventHelper.formatText("Silvester")
                : Intrinsics.areEqual(k, "carn") ? EventHelper.formatText("Karneval")
                : Intrinsics.areEqual(k, "bear") ? EventHelper.formatText("Bear Week")
                : Intrinsics.areEqual(k, "fetish") ? EventHelper.formatText("Fetisch & Leder")
                : Intrinsics.areEqual(k, "lesbian") ? EventHelper.formatText("Lesben-Festival")
                : Intrinsics.areEqual(k, "ski") ? EventHelper.formatText("Ski-Woche")
                : Intrinsics.areEqual(k, "party") ? EventHelper.formatText("Party")
                : Intrinsics.areEqual(k, "circuit") ? EventHelper.formatText("Circuit-Party")
                : k;
    }

    /**
     * Adds days to today in the default time zone, so month and year ends roll over; 0 gives today
     * and 1 tomorrow.
     */
    public static String dateOffset(int days) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DAY_OF_YEAR, days);
        // Locale.ROOT keeps ASCII digits, so the result compares correctly with stored date
        // strings under any user locale.
        String s = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(cal.getTime());
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }

    public static java.util.List<Pride> filterUpcoming(java.util.List<Pride> all) {
        Intrinsics.checkNotNullParameter(all, "all");
        java.util.Calendar gc = java.util.Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(gc, "getInstance(...)");
        // Calendar.MONTH is zero-based, hence the +1; zero padding keeps the string the same
        // length and order as the stored dates.
        String today = String.format(java.util.Locale.ROOT, "%04d-%02d-%02d",
                java.util.Arrays.copyOf(new Object[]{gc.get(java.util.Calendar.YEAR),
                                gc.get(java.util.Calendar.MONTH) + 1, gc.get(java.util.Calendar.DAY_OF_MONTH)},
                        3));
        java.util.List<Pride> out = new java.util.ArrayList<Pride>();
        for (Pride p : all) {
            // Events with an open date are always kept, because they cannot be placed before
            // today.
            if (p.start.length() == 0) { out.add(p); continue; }
            // Only start and end are checked here, not days; because the end is compared, an event
            // stays listed through its last day, and an event ending today is kept.
            String end = p.end.length() == 0 ? p.start : p.end;
            if (end.compareTo(today) >= 0) { out.add(p); }
        }
        return CollectionUtil.sortedWith(out, new SortComparator2(7));
    }

    /**
     * A null country returns all upcoming events; a null city returns only the country's events.
     * With a city, its events come first and the rest of the country follows, each group in the
     * order set by filterUpcoming.
     */
    public static java.util.List<Pride> filterEvents(java.util.List<Pride> list, Country country, City city) {
        java.util.List<Pride> list2 = filterUpcoming(list);
        if (country == null) {
            return list2;
        }
        java.util.List listFilter = new java.util.ArrayList();
        for (Object element : list2) {
            if (((Pride) element).countryCode.equals(country.code)) {
                listFilter.add(element);
            }
        }
        if (city == null) {
            return listFilter;
        }
        java.util.List listFilter2 = new java.util.ArrayList();
        for (Object element2 : listFilter) {
            if (((Pride) element2).localCode.equals(city.name)) {
                listFilter2.add(element2);
            }
        }
        java.util.List listFilter3 = new java.util.ArrayList();
        for (Object element3 : listFilter) {
            if (!((Pride) element3).localCode.equals(city.name)) {
                listFilter3.add(element3);
            }
        }
        // The city changes the order, not the set: a country with five events, two of them in the
        // city, still yields five, with those two first.
        return CollectionUtil.plus(listFilter2, listFilter3);
    }

    /**
     * Returns null instead of throwing on any parse failure, null input included; the format is
     * lenient by default, so an out-of-range month such as 13 rolls into the next year instead of
     * failing.
     */
    public static java.util.Date parseDate(String s) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).parse(s);
        } catch (Exception e) { return null; }
    }

    public static String dateDescription(Pride p) {
        Intrinsics.checkNotNullParameter(p, "p");
        // Open date: the message shows the standalone month name and year of the mid-month date
        // that effectiveDate derives.
        if (p.start.length() == 0) {
            java.util.Date date = parseDate(effectiveDate(p));
            if (date == null) return "";
            Object[] objArr = new Object[1];
            objArr[0] = new java.text.SimpleDateFormat("LLLL yyyy", Localizer.locale).format(date);
            return EventHelper.formatText("voraussichtlich {0}, Termin noch offen", objArr);
        }
        // Day lists show at most four upcoming days, plus a count of the rest.
        if (!p.days.isEmpty()) {
            return formatDates(p, 4);
        }
        // Style 2 is DateFormat.MEDIUM in the user's locale.
        java.text.DateFormat str = java.text.DateFormat.getDateInstance(2, Localizer.locale);
        java.util.Date date2 = parseDate(p.start);
        // An unparseable start is shown raw rather than hidden.
        if (date2 == null) return p.start;
        // An empty end, or one equal to start, means a single day, shown with a short weekday
        // before the date; a real range shows start – end without weekdays.
        java.util.Date date3 = (p.end.length() <= 0 || Intrinsics.areEqual(p.end, p.start))
                ? null : parseDate(p.end);
        java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("EE", Localizer.locale);
        String str2 = HashUtil.join(simpleDateFormat.format(date2), ", ", str.format(date2));
        return date3 == null ? str2
                : HashUtil.join(str.format(date2), " – ", str.format(date3));
    }

    public static String effectiveDate(Pride p) {
        Intrinsics.checkNotNullParameter(p, "p");
        // Day lists: the result is the first day in list order that is today or later, or the last
        // entry once every day is past.
        if (!p.days.isEmpty()) {
            java.util.Calendar gc = java.util.Calendar.getInstance();
            Intrinsics.checkNotNullExpressionValue(gc, "getInstance(...)");
            String today = String.format(java.util.Locale.ROOT, "%04d-%02d-%02d",
                    java.util.Arrays.copyOf(new Object[]{gc.get(java.util.Calendar.YEAR),
                                    gc.get(java.util.Calendar.MONTH) + 1, gc.get(java.util.Calendar.DAY_OF_MONTH)},
                            3));
            String next = null;
            for (String it : p.days) {
                if (it.compareTo(today) >= 0) { next = it; break; }
            }
            return next != null ? next : (String) CollectionUtil.lastElement(p.days);
        }
        // A set start wins, whatever end holds.
        if (p.start.length() > 0) return p.start;
        // Open date: builds the 15th of p.month, this year or next. The year moves on when the
        // year prefix of last is this year or later, or when the month has already passed. In
        // month 6, an event for month 3 with no parseable last gets next year, and one for month 8
        // stays in this year.
        java.util.Calendar gc2 = java.util.Calendar.getInstance();
        // Field constants 1 and 2 are Calendar.YEAR and Calendar.MONTH; the month is zero-based,
        // hence the +1.
        int y = gc2.get(1);
        int m = gc2.get(2) + 1;
        Integer endY = IntParser.parseOrNull(StringUtils.take(p.last, 4));
        // A missing or non-numeric year prefix counts as 0, which leaves only the month test.
        int ey = endY != null ? endY : 0;
        int pm = p.month;
        if (ey >= y || pm < m) { y++; }
        return String.format(java.util.Locale.ROOT, "%04d-%02d-15",
                java.util.Arrays.copyOf(new Object[]{Integer.valueOf(y), Integer.valueOf(pm)}, 2));
    }

    /**
     * max limits how many upcoming days are printed; dateDescription passes 4.
     */
    public static String formatDates(Pride p, int max) {
        Intrinsics.checkNotNullParameter(p, "p");
        // Asks the platform for the locale's order of short weekday, day and abbreviated month.
        java.text.DateFormat fmt = new java.text.SimpleDateFormat(
                android.text.format.DateFormat.getBestDateTimePattern(Localizer.locale, "EEEdMMM"),
                Localizer.locale);
        java.util.List<String> upcoming = new java.util.ArrayList<String>();
        for (String d : p.days) {
            // Days before today are dropped; today itself is kept.
            if (d.compareTo(dateOffset(0)) >= 0) { upcoming.add(d); }
        }
        java.util.List<String> formatted = new java.util.ArrayList<String>();
        for (String it : (Iterable<String>) CollectionUtil.firstN(upcoming, max)) {
            java.util.Date d = parseDate(it);
            // Entries that fail to parse are skipped, so fewer than max dates can appear.
            String text = d != null ? fmt.format(d) : null;
            if (text != null) { formatted.add(text); }
        }
        java.util.List<String> shown = CollectionUtil.toArrayList(formatted);
        // Counts all upcoming days beyond max: six upcoming days with max 4 print four dates, then
        // "+2 weitere".
        if (upcoming.size() > max) { shown.add(EventHelper.formatText("+{0} weitere", Integer.valueOf(upcoming.size() - max))); }
        return CollectionUtil.joinToString(shown, " · ", null, null, null, 62);
    }

    public static String statusLabel(Pride p) {
        Intrinsics.checkNotNullParameter(p, "p");
        // Today takes precedence; tomorrow is checked only when the event is not active today.
        if (isActiveOn(p, dateOffset(0))) {
            // The running text applies only to a start–end range spanning more than one day; day
            // lists and single days say today.
            String heute = (p.days.isEmpty() && p.end.length() > 0 && !Intrinsics.areEqual(p.end, p.start))
                    ? EventHelper.formatText("L\u00e4uft gerade")
                    : EventHelper.formatText("Heute");
            return "\ud83d\udfe2 " + heute;
        } else if (isActiveOn(p, dateOffset(1))) {
            return "\ud83d\udd1c " + EventHelper.formatText("Morgen");
        } else {
            return "";
        }
    }

    public static String festivalLabel(Pride p) {
        Intrinsics.checkNotNullParameter(p, "p");
        String key = p.festivalKey;
        // Christmas markets get their own title; for generated entries a non-empty label follows
        // after a middle dot.
        if (Intrinsics.areEqual(key, "xmas")) {
            String title = EventHelper.formatText("Weihnachtsmarkt");
            String suffix = "";
            if (p.generated) {
                String label = p.label;
                if (label.length() > 0) { suffix = " · ".concat(label); }
            }
            return "\ud83c\udf84 " + title + suffix;
        }
        if (Intrinsics.areEqual(key, "nye")) {
            return "\ud83c\udf86 ".concat(EventHelper.formatText("Silvester"));
        }
        if (Intrinsics.areEqual(key, "carn")) {
            return "\ud83c\udfad ".concat(EventHelper.formatText("Karneval"));
        }
        // Other keys get the generic Festival title, followed by the localized name only when the
        // key is in festivalKeys; any other key, such as an empty one, gives the bare title.
        String name = festivalKeys.contains(key) ? localizedName(key) : "";
        return "\ud83c\udf89 " + EventHelper.formatText("Festival") + (name.length() != 0 ? " · ".concat(name) : "");
    }

    public static boolean matchesCategory(Pride p, String art) {
        Intrinsics.checkNotNullParameter(p, "p");
        Intrinsics.checkNotNullParameter(art, "art");
        // Three disjoint categories: "allg" takes only generated events, "fest" takes
        // non-generated fest events, and any other value takes non-generated events that are not
        // fests.
        if (art.equals("allg")) return p.generated;
        return (art.equals("fest") ? !p.generated && isFest(p) : !p.generated && !isFest(p));
    }

    public static boolean hasDate(Pride pride, String date) {
        // Exact match only: a date inside a start–end range but not equal to start gives false,
        // and end is never checked.
        return !pride.days.isEmpty() ? pride.days.contains(date)
                : Intrinsics.areEqual(pride.start, date);
    }

    public static boolean isActiveOn(Pride p, String d) {
        Intrinsics.checkNotNullParameter(p, "p");
        Intrinsics.checkNotNullParameter(d, "d");
        // An open start makes the event inactive even when days is filled.
        if (p.start.length() == 0) return false;
        if (!p.days.isEmpty()) return p.days.contains(d);
        String start = p.start;
        String str = p.end;
        if (str.length() == 0) { str = start; }
        // Inclusive at both ends; an empty end treats the event as the single day start.
        return start.compareTo(d) <= 0 && str.compareTo(d) >= 0;
    }

    public static boolean isActiveBetween(Pride p, String from, String to) {
        Intrinsics.checkNotNullParameter(p, "p");
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        if (p.start.length() == 0) return false;
        // True as soon as one day falls inside the inclusive window from to to.
        if (!p.days.isEmpty()) {
            for (String d : p.days) {
                if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) { return true; }
            }
            return false;
        }
        String start = p.start;
        String str = p.end;
        if (str.length() == 0) { str = start; }
        // Overlap test on inclusive ranges: an event on days 10 to 12 matches a window from 12 to
        // 20, because start ≤ to and end ≥ from.
        return start.compareTo(to) <= 0 && str.compareTo(from) >= 0;
    }
}
