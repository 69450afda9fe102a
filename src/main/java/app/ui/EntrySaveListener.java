/*
 * Save button of the plan-entry dialog. The chosen dates come from params and the text fields from
 * fields. The input is checked first; if the dialog was opened without an entry, a fresh PlanItem
 * with a new id and the dialog's category is created. The trimmed values are copied in, and only a
 * new item is appended to the trip's plan. Then the trip is stored, the dialog closed and the
 * screen rebuilt.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class EntrySaveListener implements View.OnClickListener {
    public final HashMap params;
    public final PlanItem entry;
    public final String category;
    public final MainActivity activity;
    public final Trip data;
    public final AlertDialog dialog;
    public final LinkedHashMap fields;

    public EntrySaveListener(AlertDialog alertDialog, String str, HashMap map, LinkedHashMap linkedHashMap, MainActivity mainActivity, PlanItem planItem, Trip trip) {
        this.params = map;
        this.entry = planItem;
        this.category = str;
        this.activity = mainActivity;
        this.data = trip;
        this.dialog = alertDialog;
        this.fields = linkedHashMap;
    }

    @Override
    public final void onClick(View view) {
        // A date that was never picked counts as an empty string from here on.
        String str = (String) this.params.get("start");
        if (str == null) {
            str = "";
        }
        String str2 = (String) this.params.get("end");
        if (str2 == null) {
            str2 = "";
        }
        // An end before the start is dropped
        if (!u.i_2.F(str2) && !u.i_2.F(str) && str2.compareTo(str) < 0) {
            // The check is a plain string comparison, which orders dates correctly only when every
            // date is written with fixed-width fields, largest unit first.
            str2 = "";
        }
        PlanItem entry = this.entry;
        MainActivity mainActivity = this.activity;
        // A null entry means the dialog creates a new item; all text fields start empty and are
        // filled below.
        if (entry == null) {
            TripStore.INSTANCE.getClass();
            entry = new PlanItem(TripStore.newTripId(), this.category, "", "", "", "", "", "", "", "", "", "", "", "");
        }
        LinkedHashMap linkedHashMap = this.fields;
        // At least one of title, number, from, to or start is required. Otherwise a toast is
        // shown, nothing is changed or saved, and the dialog stays open.
        if (u.i_2.F(AppUtils.getTrimmedText(linkedHashMap, "title")) && u.i_2.F(AppUtils.getTrimmedText(linkedHashMap, "num")) && u.i_2.F(AppUtils.getTrimmedText(linkedHashMap, "from")) && u.i_2.F(AppUtils.getTrimmedText(linkedHashMap, "to")) && u.i_2.F(str)) {
            EventHelper.showToast(mainActivity, EventHelper.formatText("Bitte mindestens eine Angabe machen"));
            return;
        }
        entry.title = AppUtils.getTrimmedText(linkedHashMap, "title");
        entry.num = AppUtils.getTrimmedText(linkedHashMap, "num");
        entry.from = AppUtils.getTrimmedText(linkedHashMap, "from");
        entry.to = AppUtils.getTrimmedText(linkedHashMap, "to");
        entry.seat = AppUtils.getTrimmedText(linkedHashMap, "seat");
        entry.info = AppUtils.getTrimmedText(linkedHashMap, "info");
        entry.ref = AppUtils.getTrimmedText(linkedHashMap, "ref");
        entry.note = AppUtils.getTrimmedText(linkedHashMap, "note");

        String trimmedText = AppUtils.getTrimmedText(linkedHashMap, "cs");
        // Upper-casing with Locale.ROOT keeps the result independent of the device language.
        Locale locale = Locale.ROOT;
        m.g_2.d(locale, "ROOT");
        String upper = trimmedText.toUpperCase(locale);
        m.g_2.d(upper, "toUpperCase(...)");
        entry.checkStatus = u.i_2.Q(u.q_2.y(upper, " ", ""), 10);
        // A remark belongs to the old start, so it is cleared whenever start changes. For a new
        // item the start is "", so the remark stays empty unless no start was picked.
        if (!m.g_2.a(entry.start, str)) {
            entry.remark = "";
        }
        entry.start = str;
        entry.end = str2;
        Trip data = this.data;
        // This tests the field rather than the local variable, so an edited entry, already in the
        // plan, is not added twice.
        if (this.entry == null) {
            data.plan.add(entry);
        }
        // The trip is stored before the dialog closes and the screen is rebuilt from the stored
        // state.
        TripStore.INSTANCE.markUpdated(mainActivity, data);
        this.dialog.dismiss();
        AppUtils.renderScreen(mainActivity, null);
    }
}
