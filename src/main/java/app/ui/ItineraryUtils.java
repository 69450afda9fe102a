/*
 * Checks newly added plan items against a trip in two steps. offerTrainConversion looks for flight
 * items whose airport codes or flight number mark them as rail journeys, builds a replacement
 * train item for each, and asks once in a dialog whether to convert them. When none qualify, it
 * goes straight to offerTripDateExtension. That step gathers every item date and, when the
 * earliest or latest falls outside the trip's range, offers to widen the range. The code tables,
 * the IATA code extractor and the date helpers serve these two steps and are public for other
 * callers.
 */
package app.ui;

import android.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import a.CollectionUtils;
import a.Pair;
import b.CollectionOps;
import b.Iterables;
import b.Lists;
import b.Lists2;
import b.Maps;
import m.BoolRef;
import m.Checks;
import m.ViewUtils;
import u.GroupValues;
import u.RegexMatch;
import u.StringUtils;

public abstract class ItineraryUtils {
	public static final void offerTrainConversion(List<PlanItem> items, HostActivity act, Trip baseTrip) {
		// Each pair holds the original flight item first and its train replacement second. The
		// whole list goes to the positive-button handler.
		ArrayList<Pair> pairs = new ArrayList<>();
		for (PlanItem item : items) {
			PlanItem train = null;
			if (Checks.areEqual(item.kind, "flight")) {
				// Codes come from labels such as "Wien (VIE)" or a bare "IOB". A label with
				// neither form yields "", which matches no table key, so only the number test can
				// then qualify the item.
				String from = extractIataCode(item.from);
				String to = extractIataCode(item.to);
				String up = item.num.toUpperCase(Locale.ROOT);
				Pattern compile = Pattern.compile("[\\s-]");
				// Uppercasing and stripping spaces and hyphens turns "os 3512" or "OS-3512" into
				// "OS3512", which the next pattern accepts. "OS351" has one digit too few and is
				// rejected.
				String num = compile.matcher(up).replaceAll("");
				Pattern compile2 = Pattern.compile("^OS35\\d\\d$");
				boolean isOebbNumber = compile2.matcher(num).matches();
				Map stations = (Map) STATION_NAMES;
				// Only one end needs a known station code. The operator title depends on the
				// number pattern or on either code being in RAIL_STATION_CODES. Codes found only
				// in STATION_NAMES, such as QKL, get the other title.
				if (stations.containsKey(from) || stations.containsKey(to) || isOebbNumber) {
					boolean isOebb = isOebbNumber || RAIL_STATION_CODES.contains(from) || RAIL_STATION_CODES.contains(to);
					Map airports = (Map) AIRPORT_NAMES;
					// Each end name prefers the station table, then the airport table, then the
					// original label. Example: from "Wien (VIE)" to "IOB" gives "Flughafen Wien"
					// and "Innsbruck Hbf", with the first title because IOB is in
					// RAIL_STATION_CODES.
					String fromName = (String) stations.get(from);
					if (fromName == null) {
						String airportName = (String) airports.get(from);
						fromName = airportName == null ? item.from : airportName;
					}
					String toName = (String) stations.get(to);
					if (toName == null) {
						String airportName = (String) airports.get(to);
						toName = airportName == null ? item.to : airportName;
					}
					// 8136 leaves the number empty and fills all unnamed fields with defaults
					train = new PlanItem(item.id, "train", isOebb ? "\u00d6BB" : "Deutsche Bahn", null, fromName, toName, StringUtils.take(num, 10), 8136);
				}
			}
			if (train != null) {
				pairs.add(new Pair(item, train));
			}
		}
		if (pairs.isEmpty()) {
			offerTripDateExtension(items, act, baseTrip);
			return;
		}
		// pressed is the one BoolRef handed to both the positive-button handler and the dismiss
		// listener, so they share state for the dialog's lifetime.
		BoolRef pressed = new BoolRef();
		// The message names only the first converted flight, by its number or, when that is blank,
		// by the train's cs.
		String firstNum = ((PlanItem) pairs.get(0).first).num;
		new AlertDialog.Builder(act).setTitle("🚆  " + EventUtils.translate("\u0041\u006c\u0073\u0020\u0046\u006c\u0075\u0067\u0020\u0067\u0065\u0062\u0075\u0063\u0068\u0074\u0065\u0072\u0020\u005a\u0075\u0067")).setMessage(EventUtils.translate("{0} ist eine Zugfahrt, die als Flug verkauft wird (z. B. Austrian AIRail oder Lufthansa Express Rail). Als Zug speichern? Die Flugnummer bleibt erhalten.", StringUtils.isBlank(firstNum) ? ((PlanItem) pairs.get(0).second).cs : firstNum)).setPositiveButton(EventUtils.translate("\u0041\u006c\u0073\u0020\u005a\u0075\u0067\u0020\u0073\u0070\u0065\u0069\u0063\u0068\u0065\u0072\u006e"), new DialogClickHandler2(pressed, pairs, act, baseTrip, items)).setNegativeButton(EventUtils.translate("\u0041\u006c\u0073\u0020\u0046\u006c\u0075\u0067\u0020\u006c\u0061\u0073\u0073\u0065\u006e"), null).setOnDismissListener(new DismissHandler(pressed, items, baseTrip, act)).show();
	}

	public static final void offerTripDateExtension(List<PlanItem> items, HostActivity act, Trip baseTrip) {
		ArrayList<String> allDates = new ArrayList<>();
		for (PlanItem item : items) {
			CollectionOps.appendAll(Lists2.listOf(new String[]{item.start, item.end}), allDates);
		}
		ArrayList<String> realDates = new ArrayList<>();
		for (Object obj : allDates) {
			String dateStr = (String) obj;
			// The prefix test keeps values that begin with yyyy-MM-dd, including date-time
			// strings. Blank or partial dates are dropped before any comparison.
			Pattern compile = Pattern.compile("^\\d{4}-\\d\\d-\\d\\d");
			if (compile.matcher(dateStr).find()) {
				realDates.add(dateStr);
			}
		}
		ArrayList arrayList = new ArrayList(Iterables.collectionSizeOrDefault(realDates, 10));
		for (String str : realDates) {
			arrayList.add(StringUtils.take(str, 10));
		}
		// After cutting to 10 characters, string order equals calendar order, so the first and
		// last elements are the earliest and latest item dates.
		List shortDates = Lists.sorted(arrayList);
		// Nothing is offered when no item has a usable date or the trip has no start.
		if (!shortDates.isEmpty() && !StringUtils.isBlank(baseTrip.start)) {
			String newStart = ((String) Lists.first(shortDates)).compareTo(baseTrip.start) < 0 ? (String) Lists.first(shortDates) : baseTrip.start;
			// The end moves only when the trip already has one; a blank end stays blank. Example:
			// items running from one day before the trip start to a day inside the range change
			// only newStart.
			String newEnd = !StringUtils.isBlank(baseTrip.end) && ((String) Lists.last(shortDates)).compareTo(baseTrip.end) > 0 ? (String) Lists.last(shortDates) : baseTrip.end;
			// The dialog appears only when at least one bound changed. Its message shows the
			// current and proposed ranges through formatDateRange.
			if (!Checks.areEqual(newStart, baseTrip.start) || !Checks.areEqual(newEnd, baseTrip.end)) {
				AlertDialog.Builder positiveButton = new AlertDialog.Builder(act).setTitle("📅  " + EventUtils.translate("Au\u00dferhalb der Reisezeit")).setMessage(EventUtils.translate("Der Eintrag liegt au\u00dferhalb deiner Reise ({0}). Reisezeitraum auf {1} erweitern?", ItineraryUtils.formatDateRange(baseTrip.start, baseTrip.end), ItineraryUtils.formatDateRange(newStart, newEnd))).setPositiveButton(EventUtils.translate("\u0045\u0072\u0077\u0065\u0069\u0074\u0065\u0072\u006e"), new DialogClickHandler(newStart, newEnd, act, baseTrip));
				ViewUtils.showWithNegativeButton("\u0053\u006f\u0020\u006c\u0061\u0073\u0073\u0065\u006e", new Object[0], positiveButton, null);
			}
		}
	}

	/**
	 * Station codes mapped to display names. This table and AIRPORT_NAMES are typed Object and
	 * cast to Map where they are used.
	 */
	public static final Object STATION_NAMES = Maps.mapOf(new Pair("IOB", "Innsbruck Hbf"), new Pair("ZSB", "Salzburg Hbf"), new Pair("LZS", "Linz Hbf"), new Pair("GGZ", "Graz Hbf"), new Pair("QKL", "Köln Hbf"), new Pair("QDU", "Düsseldorf Hbf"), new Pair("ZWS", "Stuttgart Hbf"), new Pair("ZAQ", "Nürnberg Hbf"), new Pair("QPP", "Berlin Hbf"));

	public static final Object AIRPORT_NAMES = Maps.mapOf(new Pair("VIE", "Flughafen Wien"), new Pair("FRA", "Frankfurt (Main) Flughafen Fernbahnhof"));

	/**
	 * A subset of the STATION_NAMES keys; in offerTrainConversion it selects the first operator
	 * title.
	 */
	public static final Set RAIL_STATION_CODES = CollectionUtils.setOf(new String[]{"IOB", "ZSB", "LZS", "GGZ"});

	public static final String formatDateRange(String start, String end) {
		// A blank end, or an end equal to start, shows one date. Otherwise both formatted dates
		// fill a translated template with two placeholders.
		if (StringUtils.isBlank(end) || end.equals(start)) {
			return DateFormats.formatDisplay(start);
		}
		return EventUtils.translate("\u007b0\u007d\u0020\u0062\u0069\u0073\u0020\u007b1\u007d", DateFormats.formatDisplay(start), DateFormats.formatDisplay(end));
	}

	public static final String extractIataCode(String label) {
		// The first alternative accepts a label that is only three capital letters, with optional
		// surrounding spaces. The second accepts a label ending in three capitals in parentheses.
		// Group 1 is tried before group 2. Lowercase codes never match.
		Pattern compile = Pattern.compile("^\\s*([A-Z]{3})\\s*$|\\(([A-Z]{3})\\)\\s*$");
		Matcher matcher = compile.matcher(label);
		RegexMatch match = CollectionUtils.findMatch(matcher, 0, label);
		if (match != null) {
			CharSequence c = (CharSequence) ((GroupValues) match.groupValues()).get(1);
			String str = (String) (StringUtils.isBlank(c) ? (String) ((GroupValues) match.groupValues()).get(2) : c);
			if (str != null) {
				return str;
			}
		}
		return "";
	}

	public static final String formatDate(long ms, String tz) {
		// Locale.ROOT keeps the digits ASCII. A blank zone ID means the device zone, and an
		// unrecognized ID falls back to GMT, as TimeZone.getTimeZone does.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		sdf.setTimeZone(StringUtils.isBlank(tz) ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
		String format = sdf.format(new Date(ms));
		return format;
	}

	public static final Long optLongOrNull(JSONObject jsonObject, String key) {
		// Returns null when the object is null, the key is missing or its value is JSON null.
		// Otherwise optLong applies, which yields 0 for a value that is not a number.
		if (jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key)) {
			return Long.valueOf(jsonObject.optLong(key));
		}
		return null;
	}
}
