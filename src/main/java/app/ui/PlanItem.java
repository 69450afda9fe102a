/*
 * Holds one itinerary entry as mutable strings, with id fixed at creation, and gives value
 * equality over all fourteen fields. Date fields hold text whose first 10 characters are the date
 * and whose characters 11 to 16 are the time; the date and time accessors cut these out.
 */
package app.ui;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PlanItem {
	/**
	 * The item kinds. offerTrainConversion compares against "flight" and creates "train".
	 */
	public static final List KINDS = CollectionsKt.listOf(new String[]{"flight", "train", "bus", "ferry", "car", "hotel", "activity", "other"});

	public final String id;
	public String kind;
	public String title;
	public String num;
	public String from;
	public String to;
	public String start;
	public String end;
	public String seat;
	public String info;
	public String ref;
	public String note;
	public String rem;
	public String cs;

	// each set bit in defaults replaces the matching argument with an empty string
	public PlanItem(String id, String kind, String title, String num, String from, String to, String cs, int defaults) {
		// Only bits 4, 8, 0x10, 0x20 and 0x2000 are read, and id and kind always pass through.
		// Start, end, seat, info, ref, note and rem are always empty. Example: defaults 0x24
		// blanks title and to, and keeps num, from and cs.
		this(id, kind, (defaults & 4) != 0 ? "" : title, (defaults & 8) != 0 ? "" : num, (defaults & 0x10) != 0 ? "" : from,
				(defaults & 0x20) != 0 ? "" : to, "", "", "", "", "", "", "", (defaults & 0x2000) != 0 ? "" : cs);
	}

	public PlanItem(String id, String kind, String title, String num, String from, String to, String start, String end,
			String seat, String info, String ref, String note, String rem, String cs) {
		this.id = id;
		this.kind = kind;
		this.title = title;
		this.num = num;
		this.from = from;
		this.to = to;
		this.start = start;
		this.end = end;
		this.seat = seat;
		this.info = info;
		this.ref = ref;
		this.note = note;
		this.rem = rem;
		this.cs = cs;
	}

	/**
	 * Blank values are left out, so the JSON has no key rather than an empty string.
	 */
	public static final void putIfNotBlank(JSONObject object, String key, String value) throws JSONException {
		if (!StringsKt.isBlank(value)) {
			object.put(key, value);
		}
	}

	public final String startDate() {
		return StringsKt.take(start, 10);
	}

	public final String endDate() {
		return StringsKt.take(end, 10);
	}

	public final String endTime() {
		String s;
		// Needs at least 16 characters, as in yyyy-MM-ddTHH:mm, and returns the HH:mm slice at 11
		// to 16. A date-only value gives an empty string. startTime works the same way on start.
		if (end.length() >= 16) {
			s = end.substring(11, 16);
		} else {
			s = "";
		}
		return s;
	}

	public final String startTime() {
		String s;
		if (start.length() >= 16) {
			s = start.substring(11, 16);
		} else {
			s = "";
		}
		return s;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PlanItem)) {
			return false;
		}
		PlanItem other = (PlanItem) o;
		// Fields are compared in declaration order with a null-tolerant check, and the first
		// difference returns false.
		if (!Intrinsics.areEqual(id, other.id)) {
			return false;
		}
		if (!Intrinsics.areEqual(kind, other.kind)) {
			return false;
		}
		if (!Intrinsics.areEqual(title, other.title)) {
			return false;
		}
		if (!Intrinsics.areEqual(num, other.num)) {
			return false;
		}
		if (!Intrinsics.areEqual(from, other.from)) {
			return false;
		}
		if (!Intrinsics.areEqual(to, other.to)) {
			return false;
		}
		if (!Intrinsics.areEqual(start, other.start)) {
			return false;
		}
		if (!Intrinsics.areEqual(end, other.end)) {
			return false;
		}
		if (!Intrinsics.areEqual(seat, other.seat)) {
			return false;
		}
		if (!Intrinsics.areEqual(info, other.info)) {
			return false;
		}
		if (!Intrinsics.areEqual(ref, other.ref)) {
			return false;
		}
		if (!Intrinsics.areEqual(note, other.note)) {
			return false;
		}
		if (!Intrinsics.areEqual(rem, other.rem)) {
			return false;
		}
		if (!Intrinsics.areEqual(cs, other.cs)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Folds id and then kind through rem, in the same field order as equals, with factor 31 at
		// each step. cs is added last without a further multiplication, so equal items hash alike.
		int result = ((((((((((((id.hashCode() * 31 + kind.hashCode()) * 31 + title.hashCode()) * 31 + num.hashCode()) * 31
				+ from.hashCode()) * 31 + to.hashCode()) * 31 + start.hashCode()) * 31 + end.hashCode()) * 31 + seat.hashCode()) * 31
				+ info.hashCode()) * 31 + ref.hashCode()) * 31 + note.hashCode()) * 31 + rem.hashCode()) * 31;
		return cs.hashCode() + result;
	}

	@Override
	public final String toString() {
		return "PlanItem(id=" + id + ", kind=" + kind + ", title=" + title + ", num=" + num + ", from=" + from + ", to=" + to
				+ ", start=" + start + ", end=" + end + ", seat=" + seat + ", info=" + info + ", ref=" + ref + ", note=" + note
				+ ", rem=" + rem + ", cs=" + cs + ")";
	}
}
