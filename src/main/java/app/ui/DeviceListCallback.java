/*
 * Serves as a one-argument callback with three behaviours, fixed by which constructor is used.
 * Kind 0 rebuilds a container with one row per device from a JSON array, showing a name, app or
 * web, how long ago it was last active, and a sign-out chip for every device except the current
 * one. Kind 1 passes a search string on to the country search results. Kind 2 puts a "no results"
 * text into a shared holder, rebuilds an adapter's items from the list and notifies it. Every
 * branch returns Unit.
 */
package app.ui;

import android.app.AlertDialog;
import android.icu.text.RelativeDateTimeFormatter;
import android.icu.text.RelativeDateTimeFormatter.Direction;
import android.icu.text.RelativeDateTimeFormatter.RelativeUnit;
import android.icu.util.ULocale;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class DeviceListCallback implements Function1 {
	public final int kind;
	/**
	 * What these slots hold depends on kind; in kind 0, for example, items is the dialog and extra
	 * a token holder.
	 */
	public final Object target, items, extra;
	public final MainActivity activity;

	/**
	 * Kind 1; the constructor argument order alone decides the kind, because each overload has a
	 * different type sequence.
	 */
	public DeviceListCallback(LinearLayout target, List items, MainActivity activity, Set extra) { this.kind = 1; this.target = target; this.items = items; this.activity = activity; this.extra = extra; }
	public DeviceListCallback(Ref.ObjectRef extra, ItemListAdapter target, MainActivity activity, List items) { this.kind = 2; this.extra = extra; this.target = target; this.activity = activity; this.items = items; }
	/**
	 * Kind 0 keeps the dialog in items so the sign-out chips can use it.
	 */
	public DeviceListCallback(AlertDialog items, LinearLayout target, Ref.ObjectRef extra, MainActivity activity) { this.kind = 0; this.target = target; this.activity = activity; this.items = items; this.extra = extra; }

	@Override public final Object invoke(Object obj) {
		switch (this.kind) {
		case 0:
            LinearLayout w = (LinearLayout) this.target;
            MainActivity ctx = this.activity;
            AlertDialog d = (AlertDialog) this.items;
            Ref.ObjectRef token = (Ref.ObjectRef) this.extra;
            JSONArray arr = (JSONArray) obj;
            // Clearing first means each response replaces the earlier rows instead of adding to
            // them.
            w.removeAllViews();
            // A null array counts as zero entries, so it ends at the empty-list info row.
            for (int i = 0, n = arr == null ? 0 : arr.length(); i < n; i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not JSON objects are skipped and add no row.
                if (o == null) continue;
                String name = o.optString("name");
                String browser = o.optString("browser");
                String os = o.optString("system");
                // Builds a fallback name: browser "Chrome" and system "Android" give "Chrome auf
                // Android", only one of them gives that one, and neither gives "Unbekanntes
                // Gerät".
                if (StringsKt.isBlank(name)) {
                    if (!StringsKt.isBlank(browser) && !StringsKt.isBlank(os)) {
                        name = EventHelper.formatText("{0} auf {1}", browser, os);
                    } else {
                        String label = StringsKt.isBlank(browser) ? os : browser;
                        if (StringsKt.isBlank(label)) label = EventHelper.formatText("Unbekanntes Gerät");
                        name = label;
                    }
                }
                // Only an "art" value of exactly "app" counts as an app session; anything else, or
                // a missing value, is shown as web.
                boolean isApp = "app".equals(o.optString("art"));
                boolean isMe = o.optBoolean("dieses");
                LinearLayout row = AppUtils.createRow(ctx);
                row.setPadding(0, AppUtils.dpToPx(ctx, 10), 0, AppUtils.dpToPx(ctx, 10));
                TextView icon = AppUtils.createTextView(ctx, isApp ? "\uD83D\uDCF1" : "\uD83C\uDF10", 22f, ctx.getStyles().text, false);
                row.addView(icon, AppUtils.marginParams(ctx, -2, 0, 0, 0, 12, 0, 46));
                LinearLayout col = AppUtils.createVerticalLayout(ctx);
                col.addView(AppUtils.createTextView(ctx, name, 15f, ctx.getStyles().text, true));
                // optLong yields 0 for a missing key, so a non-positive "aktiv" falls back to the
                // creation time "angelegt".
                Long active = o.optLong("aktiv"); if (active <= 0) active = null;
                long last = active != null ? active : o.optLong("angelegt");
                String kind = isApp ? EventHelper.formatText("App") : EventHelper.formatText("Web");
                String when;
                if (isMe) {
                    when = EventHelper.formatText("Dieses Gerät");
                } else if (last > 0) {
                    RelativeDateTimeFormatter fmt = RelativeDateTimeFormatter.getInstance(ULocale.forLocale(Localizer.locale));
                    // A timestamp in the future is clamped to zero, so it reads as now instead of
                    // a negative amount.
                    long delta = System.currentTimeMillis() - last; if (delta < 0) delta = 0;
                    long sec = delta / 1000;
                    if (sec < 60)          when = fmt.format(Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW);
                    else {
                        // Picks the largest unit that fits, with 30-day months and 365-day years:
                        // 7200 s gives 2 hours and 5,000,000 s gives 1 month, since 5,000,000 /
                        // 2,592,000 rounds down.
                        Pair<Long, RelativeUnit> p = sec < 3600     ? new Pair(sec / 60, RelativeUnit.MINUTES)
                                             : sec < 86400    ? new Pair(sec / 3600, RelativeUnit.HOURS)
                                             : sec < 2592000  ? new Pair(sec / 86400, RelativeUnit.DAYS)
                                             : sec < 31536000 ? new Pair(sec / 2592000, RelativeUnit.MONTHS)
                                             :                  new Pair(sec / 31536000, RelativeUnit.YEARS);
                        when = fmt.format(((Number) p.getFirst()).longValue(), Direction.LAST, (RelativeUnit) p.getSecond());
                    }
                    when = EventHelper.formatText("zuletzt aktiv {0}", when);
                } else {
                    // With no usable timestamp the time is shown as "?" in the same wording.
                    when = "?";
                    when = EventHelper.formatText("zuletzt aktiv {0}", when);
                }
                // The current device's subtitle is drawn in the accent colour and bold.
                TextView sub = AppUtils.createTextView(ctx, m.d_2.d(kind, " \u00B7 ", when), 13f,
                        isMe ? ctx.getStyles().accent : ctx.getStyles().muted, isMe);
                col.addView(sub);
                // Zero width with weight 1 lets the text column take the remaining space, pushing
                // the chip to the end of the row.
                row.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
                // The current device gets no sign-out chip; others pass their name, id, the dialog
                // and the token holder to the chip's task.
                if (!isMe) {
                    String devId = o.optString("id");
                    TextView rm = AppListViews.createChip(ctx, EventHelper.formatText("Abmelden"), false, new ActionTask(ctx, name, devId, d, token));
                    row.addView(rm, AppUtils.marginParams(ctx, -2, 0, 8, 0, 0, 0, 58));
                }
                w.addView(row);
            }
            // Shows an info row when nothing was added, whether the array was null, empty or held
            // only invalid entries.
            if (w.getChildCount() == 0) EventHelper.showInfoRow(w, EventHelper.formatText("Die Liste ist gerade nicht abrufbar."), ctx);
            return Unit.INSTANCE;
		case 1:
			EventHelper.showCountrySearchResults((LinearLayout) this.target, (List) this.items, this.activity, (Set) this.extra, (String) obj);
			return Unit.INSTANCE;
		default:
			String str = (String) obj;
			// Throws if the search string is null.
			Intrinsics.checkNotNullParameter(str, "it");
			String formatText = EventHelper.formatText("Keine Treffer.");
			((Ref.ObjectRef) this.extra).element = formatText;
			ItemListAdapter adapter = (ItemListAdapter) this.target;
			adapter.items = AppListViews.buildResults(this.activity, (List) this.items, formatText, true);
			adapter.notifyDataSetChanged();
			return Unit.INSTANCE;
		}
	}
}
