/*
 * Bundles several unrelated UI callbacks behind one Function1: the int kind picks the branch in
 * invoke, and the three Object fields are cast to whatever types that branch expects. The branches
 * handle a booking import result, build and share a text list of apps for a region or country,
 * show search results, shift a calendar and redraw, defer work to the activity handler, or store
 * text and then refresh holiday data and re-render the screen. Callers must pair each kind with
 * matching field types, or invoke throws ClassCastException.
 */
package app.ui;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public final class ActionTask implements Function1 {

    /**
     * Branch selector for invoke: 0 to 4 pick explicit cases, and any other value falls to the
     * default branch.
     */
    public final int kind;
    /**
     * The meaning of these untyped fields depends on kind, and activity is not always a
     * HostActivity: kind 3 stores a Ref.ObjectRef here.
     */
    public final Object target;
    public final Object activity;
    public final Object extra;

    public ActionTask(Object target, Object activity, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.activity = activity;
        this.extra = extra;
    }

    /**
     * Fixes kind to 4, whose branch expects exactly these three types.
     */
    public ActionTask(LinearLayout target, LookupTables extra, HostActivity activity) {
        this.kind = 4;
        this.activity = activity;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Same as the generic constructor but with activity typed; the argument order differs, so
     * target and extra must not be swapped.
     */
    public ActionTask(Object target, Object extra, HostActivity activity, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        // kind selects which callback this instance performs
        switch (kind) {
            case 0:
                ImportResult result = (ImportResult) value;
                AlertDialog d = (AlertDialog) target;
                Trip trip = (Trip) extra;
                HostActivity act = (HostActivity) activity;
                // The dialog is dismissed before any outcome, so it closes on failure as well as
                // on success.
                d.dismiss();
                // A null result means the file could not be read, and only a toast is shown.
                if (result == null) {
                    EventUtils.showToast(act, EventUtils.translate("Die Datei konnte nicht gelesen " +
                            "werden."));
                    return Unit.INSTANCE;
                }
                if (!result.matches.isEmpty()) {
                    EventUtils.showRecognizedBookings(result.matches, act, trip);
                    return Unit.INSTANCE;
                }
                EventUtils.showToast(act, EventUtils.translate("In der Buchung wurde nichts " +
                        "erkannt. Trag die Angaben bitte selbst ein."));
                // With nothing recognised, the trimmed raw text goes to the manual import dialog,
                // capped at 20,000 characters.
                EventUtils.showImportDialog(act, trip,
                        StringsKt.take(StringsKt.trim(result.text).toString(),
                                20_000));
                return Unit.INSTANCE;
            case 1:
                String s = (String) value;
                Intent intent = new Intent("android.intent.action.SEND").setType("text/plain");
                Region region = (Region) target;
                Country country = (Country) extra;
                Intent putExtra = intent.putExtra("android.intent.extra.SUBJECT",
                        EventUtils.translate("Apps für {0}", region != null ? region.name :
                                country.name));
                HostActivity act2 = (HostActivity) activity;
                // The first element of the returned pair holds (AppEntry, Boolean) pairs, and the
                // Boolean can override the second filter below.
                Iterable apps = (Iterable) EventUtils.buildCategoryChoices(act2.appCatalog(), country, region, act2.settings()).getFirst();
                ArrayList list = new ArrayList();
                for (Object item : apps) {
                    Pair<AppEntry, Boolean> pair = (Pair<AppEntry, Boolean>) item;
                    // First filter: drop hidden entries, and when value is "ios" also drop entries
                    // that have an iOS URL.
                    if (!(pair.getFirst()).visibility.equals("no") &&
                            (!s.equals("ios") || (pair.getFirst()).iosUrl == null)) {
                        list.add(item);
                    }
                }
                ArrayList list2 = new ArrayList();
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    Pair pair2 = (Pair) next;
                    AppEntry appEntry = (AppEntry) pair2.getFirst();
                    // Second filter keeps an entry unless it is hidden or is neither bundled,
                    // installed nor of kind "entry"; a true second element keeps it regardless.
                    if ((appEntry.visibility.equals("no") ||
                            (!appEntry.bundled && !appEntry.installed &&
                                    !appEntry.kind.equals("entry"))) &&
                    !(Boolean) pair2.getSecond()) {
                        continue;
                    }
                    list2.add(next);
                }
                // If the stricter filter removes everything, fall back to the first list rather
                // than share no apps.
                if (list2.isEmpty()) {
                    list2 = list;
                }
                // At most 15 entries are listed; for example, a fallback list of 40 shows 15 and
                // appends a note for the other 25.
                List<Pair<AppEntry, Boolean>> shown = CollectionsKt.take((List<Pair<AppEntry,
                        Boolean>>) list2, 15);
                StringBuilder sb = new StringBuilder();
                String title = EventUtils.translate("Apps für {0}", region != null ?
                        region.name : country.name);
                sb.append(country.flag + " " + title);
                // The country name is added in parentheses only when the title used a region name.
                sb.append(region != null ? " (" + country.name + ")" : "");
                sb.append("\n\n");
                for (Pair<AppEntry, Boolean> entry : shown) {
                    AppEntry appEntry2 = entry.getFirst();
                    sb.append("\u2022 ");
                    sb.append(appEntry2.name);
                    String description = appEntry2.description;
                    if (!StringsKt.isBlank(description)) {
                        sb.append(": ");
                        // Descriptions are cut to 80 characters, and the link line is added only
                        // when resolvePlayUrl returns one.
                        sb.append(StringsKt.take(description, 80));
                    }
                    String playUrl = EventUtils.resolvePlayUrl(appEntry2);
                    if (playUrl != null) {
                        sb.append("\n  ");
                        sb.append(playUrl);
                    }
                    sb.append("\n");
                }
                if (list.size() > shown.size()) {
                    sb.append("\n" +
                            EventUtils.translate("… und {0} weitere.", Integer.valueOf(list.size()
                                    - shown.size())) + "\n");
                }
                sb.append("\n" + EventUtils.translate("Alle Apps:") +
                        " ").append(EventUtils.buildAppUrl(country, region)).append("\n").append(EventUtils.translate("Gefunden mit LocalAppFinder"));
                String shareText = sb.toString();
                Intent extra2 = putExtra.putExtra("android.intent.extra.TEXT", shareText);
                // If starting the share chooser throws, the exception is caught and a toast is
                // shown instead.
                try {
                    act2.startActivity(Intent.createChooser(extra2,
                            EventUtils.translate("Teilen")));
                } catch (Exception e2) {
                    EventUtils.showToast(act2, EventUtils.translate("Teilen ist hier nicht möglich"));
                }
                return Unit.INSTANCE;
            case 2:
                String str = (String) value;
                EventUtils.showSearchResults((LinearLayout) target, (TextView) extra, (HostActivity) activity, str);
                return Unit.INSTANCE;
            case 3:
                ((Calendar) target).add(2, (Integer) value);
                ((Ref.ObjectRef) activity).element = "";
                Function0 draw = (Function0) ((Ref.ObjectRef) extra).element;
                draw.invoke();
                return Unit.INSTANCE;
            case 4:
                String str2 = (String) value;
                HostActivity hostActivity = (HostActivity) activity;
                // The work is posted to the activity handler rather than run inline, with 10 as
                // the last DeferredAction argument.
                hostActivity.handler.post(new DeferredAction(hostActivity, str2, (LinearLayout) target, (LookupTables) extra, 10));
                return Unit.INSTANCE;
            default:
                String str3 = (String) value;
                TextHolder holder = (TextHolder) target;
                // Stores the text, reloads holiday data for the trip, then redraws the screen with
                // a null second argument.
                holder.text = str3;
                HolidayStore store = HolidayStore.INSTANCE;
                Trip trip2 = (Trip) extra;
                HostActivity act4 = (HostActivity) activity;
                store.refresh(act4, trip2);
                TripLayouts.renderScreen(act4, null);
                return Unit.INSTANCE;
        }
    }
}
