/*
 * Models a trip as one main leg kept in its own fields (code, city, start, end) followed by a list
 * of stops, and finds which of these segments is current. getSegments builds the ordered segment
 * list, getSegmentRange derives a start and end string for one segment from it, and
 * currentStopIndex checks every range against HolidayStore.today(). isFinished gates that scan,
 * using closed, end and start through HolidayStore.dayOffset. Range values are plain strings
 * compared with compareTo, so ordering is lexicographic.
 */
package app.ui;

import a.CollectionUtils;
import a.Pair;
import b.Lists;
import m.Checks;
import u.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Trip {
    public final String tripId;
    public String code;
    public String city;
    public String start;
    public String end;
    public final Set done;
    public boolean allApps;
    public String reminded;
    public long updated;
    public final List items;
    public String closed;
    public final List stops;
    public final List plan;
    public ShareLink shared;
    public ShareLink viewLink;

    /**
     * Every reference parameter except city, shared and viewLink goes through
     * checkNotNullParameter; those three may be null, and equals and hashCode allow for that. The
     * Set and Lists are stored as passed, so later changes by the caller show up in this trip.
     */
    public Trip(String tripId, String code, String city,
                String start, String end, Set done,
                boolean allApps, String reminded, long updated,
                List items, String closed,
                List stops, List plan,
                ShareLink shared, ShareLink viewLink) {
        Checks.checkNotNullParameter(tripId, "id");
        Checks.checkNotNullParameter(code, "code");
        Checks.checkNotNullParameter(start, "start");
        Checks.checkNotNullParameter(end, "end");
        Checks.checkNotNullParameter(done, "done");
        Checks.checkNotNullParameter(reminded, "reminded");
        Checks.checkNotNullParameter(items, "items");
        Checks.checkNotNullParameter(closed, "closed");
        Checks.checkNotNullParameter(stops, "stops");
        Checks.checkNotNullParameter(plan, "plan");
        this.tripId = tripId;
        this.code = code;
        this.city = city;
        this.start = start;
        this.end = end;
        this.done = done;
        this.allApps = allApps;
        this.reminded = reminded;
        this.updated = updated;
        this.items = items;
        this.closed = closed;
        this.stops = stops;
        this.plan = plan;
        this.shared = shared;
        this.viewLink = viewLink;
    }

    /**
     * Returns the index into getSegments() of the segment whose range holds today, or -1 when
     * there are no stops, the trip is finished, or no range matches.
     */
    public final int currentStopIndex() {
        if (this.stops.isEmpty() || isFinished()) {
            return -1;
        }
        String today = HolidayStore.today();
        int size = this.getSegments().size();
        int found = -1;
        // The loop does not stop at the first hit, so with overlapping ranges the last match wins:
        // if segments 0 and 1 both cover today, 1 is returned.
        for (int i = 0; i < size; ++i) {
            Pair range = this.getSegmentRange(i);
            String rangeStart = (String) range.first;
            String rangeEnd = (String) range.second;
            // A blank range start never matches; a blank range end leaves the range open, so any
            // today at or after the start matches.
            if (!StringUtils.isBlank(rangeStart)) {
                if (rangeStart.compareTo(today) <= 0) {
                    if (StringUtils.isBlank(rangeEnd) || today.compareTo(rangeEnd) <= 0) {
                        found = i;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Builds a fresh list on each call: index 0 is a SearchState made from the trip's own code,
     * city, start and end, and the stops follow it as combined by Lists.merge.
     */
    public final ArrayList getSegments() {
        ArrayList list = CollectionUtils.listOf(
            new SearchState(this.code, this.city, this.start, this.end));
        return Lists.merge(list, this.stops);
    }

    /**
     * A non-blank closed value ends the trip at once; otherwise the end date decides when set,
     * else the start date, and a null offset from dayOffset means not finished.
     */
    public final boolean isFinished() {
        if (!StringUtils.isBlank(this.closed)) {
            return true;
        }
        String endDate = this.end;
        boolean result;
        if (!StringUtils.isBlank(endDate)) {
            Integer offset = HolidayStore.dayOffset(endDate);
            result = offset != null && offset.intValue() < 0;
        } else {
            String startDate = this.start;
            Integer offset2 = HolidayStore.dayOffset(startDate);
            // Without an end the test is looser: an offset of -1 still counts as running and only
            // -2 or below finishes, whereas with an end any negative offset does.
            result = offset2 != null && offset2.intValue() < -1;
        }
        return result;
    }

    /**
     * Returns (rangeStart, rangeEnd) for one segment; an index for which getOrNull yields null,
     * such as one past the end, gives ("", "").
     */
    public final Pair getSegmentRange(int index) {
        ArrayList segs = this.getSegments();
        Object segment = Lists.getOrNull(segs, index);
        SearchState segment2 = (SearchState) segment;
        if (segment2 == null) {
            return new Pair("", "");
        } else {
            SearchState next = (SearchState) Lists.getOrNull(segs, index + 1);
            String nextCity = next != null ? next.city : null;
            if (nextCity == null) {
                nextCity = "";
            }
            // A blank city on a later segment borrows the previous segment's range end, recursing
            // backwards; index 0 always uses its own city, which ends the recursion.
            String rangeStart = StringUtils.isBlank(segment2.city) && index != 0
                ? (String) this.getSegmentRange(index - 1).second
                : segment2.city;
            String rangeEnd;
            if (index == 0) {
                // When both are set, the first segment ends at the smaller of its start and the
                // next city: start "m" with next city "k" gives "k", with "p" gives "m". A blank
                // next city gives start; a blank start with a set next city gives the next city.
                if (StringUtils.isBlank(nextCity)
                    || !StringUtils.isBlank(segment2.start)
                    && nextCity.compareTo(segment2.start) >= 0) {
                    rangeEnd = segment2.start;
                } else {
                    rangeEnd = nextCity;
                }
            } else {
                // Later segments prefer their own start, then the next city; only the last segment
                // with neither falls back to the trip's end, any other gets "".
                if (StringUtils.isBlank(segment2.start)) {
                    if (StringUtils.isBlank(nextCity)) {
                        rangeEnd = index == segs.size() - 1 ? this.end : "";
                    } else {
                        rangeEnd = nextCity;
                    }
                } else {
                    rangeEnd = segment2.start;
                }
            }
            return new Pair(rangeStart, rangeEnd);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof Trip)) {
                return false;
            } else {
                Trip trip = (Trip) other;
                String otherId = trip.tripId;
                if (!Checks.areEqual(this.tripId, otherId)) {
                    return false;
                } else if (!Checks.areEqual(this.code, trip.code)) {
                    return false;
                } else if (!Checks.areEqual(this.city, trip.city)) {
                    return false;
                } else if (!Checks.areEqual(this.start, trip.start)) {
                    return false;
                } else if (!Checks.areEqual(this.end, trip.end)) {
                    return false;
                } else if (!Checks.areEqual(this.done, trip.done)) {
                    return false;
                } else if (this.allApps != trip.allApps) {
                    return false;
                } else if (!Checks.areEqual(this.reminded, trip.reminded)) {
                    return false;
                } else if (this.updated != trip.updated) {
                    return false;
                } else if (!Checks.areEqual(this.items, trip.items)) {
                    return false;
                } else if (!Checks.areEqual(this.closed, trip.closed)) {
                    return false;
                } else if (!Checks.areEqual(this.stops, trip.stops)) {
                    return false;
                } else if (!Checks.areEqual(this.plan, trip.plan)) {
                    return false;
                } else if (!Checks.areEqual(this.shared, trip.shared)) {
                    return false;
                } else if (!Checks.areEqual(this.viewLink, trip.viewLink)) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields in equals order with multiplier 31. Only city, shared and viewLink are
        // null-checked, so the other non-final Strings must stay non-null. Since mutable fields
        // feed the hash, changing one while the trip sits in a hash-based collection loses it
        // there.
        int idHash = this.tripId.hashCode();
        int hash = (idHash * 31 + this.code.hashCode()) * 31;
        String cityValue = this.city;
        int part = cityValue == null ? 0 : cityValue.hashCode();
        hash = (((((hash + part) * 31 + this.start.hashCode()) * 31
            + this.end.hashCode()) * 31 + this.done.hashCode()) * 31
            + Boolean.hashCode(this.allApps)) * 31;
        hash = ((((hash + this.reminded.hashCode()) * 31
            + Long.hashCode(this.updated)) * 31
            + this.items.hashCode()) * 31
            + this.closed.hashCode()) * 31;
        hash = ((hash + this.stops.hashCode()) * 31 + this.plan.hashCode()) * 31;
        ShareLink link = this.shared;
        part = link == null ? 0 : link.hashCode();
        hash = (hash + part) * 31;
        link = this.viewLink;
        int lastPart;
        if (link == null) {
            lastPart = 0;
        } else {
            lastPart = link.hashCode();
        }
        return hash + lastPart;
    }

    @Override
    public String toString() {
        return "Trip(id=" + this.tripId
            + ", code=" + this.code
            + ", city=" + this.city
            + ", start=" + this.start
            + ", end=" + this.end
            + ", done=" + this.done
            + ", allApps=" + this.allApps
            + ", reminded=" + this.reminded
            + ", updated=" + this.updated
            + ", items=" + this.items
            + ", closed=" + this.closed
            + ", stops=" + this.stops
            + ", plan=" + this.plan
            + ", shared=" + this.shared
            + ", viewLink=" + this.viewLink
            + ")";
    }
}
