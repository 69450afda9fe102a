/*
 * Runs when a stop with start date s and end date e is chosen. It appends a SearchState stop,
 * built from the city and optional area, to the trip and widens the trip's date range to cover it.
 * It then saves the trip, redraws the screen, and either runs onDone or shows a toast. Dates are
 * ISO strings, so string comparison orders them.
 */
package app.ui;

import a.Unit;
import l.BiFunction;
import l.Task;
import u.StringUtils;

public final class SegmentAddCallback implements BiFunction {
	@Override
	public final Object invoke(Object obj, Object obj2) {
		// Either argument may be blank, and blank dates never change the trip range.
		String s = (String) obj;
		String e = (String) obj2;
		Trip trip = this.trip;
		City source = this.source;
		Area selection = this.selection;
		SearchState seg = new SearchState(source.id, selection != null ? selection.name : null, s, e);
		trip.stops.add(seg);
		// The start moves earlier, or is set when the trip has none.
		if (!StringUtils.isBlank(s) && (StringUtils.isBlank(trip.start) || s.compareTo(trip.start) < 0)) {
			trip.start = s;
		}
		// the end date, when given, decides how far the trip is extended
		if (!StringUtils.isBlank(e)) {
			s = e;
		}
		// With an existing end, a later date replaces it.
		if (!StringUtils.isBlank(s) && !StringUtils.isBlank(trip.end) && s.compareTo(trip.end) > 0) {
			trip.end = s;
		}
		// With no end yet, a date after the trip start becomes the end. A date equal to the start
		// leaves the end blank.
		if (!StringUtils.isBlank(s) && StringUtils.isBlank(trip.end) && !StringUtils.isBlank(trip.start) && s.compareTo(trip.start) > 0) {
			trip.end = s;
		}
		DateFormats.INSTANCE.saveTrip(this.activity, trip);
		TripLayouts.renderScreen(this.activity, null);
		Task task = this.onDone;
		if (task != null) {
			task.invoke();
		} else {
			// The toast names the area when one was selected, otherwise the city.
			EventUtils.showToast(this.activity, EventUtils.translate("\u007b0\u007d\u0020\u007a\u0075\u0072\u0020\u0052\u006f\u0075\u0074\u0065\u0020\u0068\u0069\u006e\u007a\u0075\u0067\u0065\u0066\u00fc\u0067\u0074", selection != null ? selection.name : source.name));
		}
		return Unit.INSTANCE;
	}

	public SegmentAddCallback(Trip trip, City city, Area area, HostActivity hostActivity, Task task) {
		this.trip = trip;
		this.source = city;
		this.selection = area;
		this.activity = hostActivity;
		this.onDone = task;
	}

	public final Trip trip;
	public final City source;
	public final Area selection;
	public final HostActivity activity;
	public final Task onDone;
}
