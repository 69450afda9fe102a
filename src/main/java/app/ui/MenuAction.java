/*
 * Maps an integer kind to one menu or button action on MainActivity; b() switches over kinds 0 to
 * 28 plus a default. Most kinds change activity state such as tab, filters, subtab or archive view
 * and then call renderScreen. Others delegate to EventHelper or EventsView. Every kind except 13
 * returns a.g_2.c; kind 13 returns the "app" preferences instead. The constructing code picks
 * actions by number, so renumbering a case changes what existing buttons do.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import arrays.HashUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class MenuAction implements l.a_2 {
    public final int kind;
    public final MainActivity activity;

    public MenuAction(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object b() {
        // Fallback categories used by kinds 10 and 7 when the activity has no current events
        // category.
        String str = "allg";
        String str2 = "fest";
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                EventHelper.openUrl(mainActivity);
                return a.g_2.c;
            case 1:
                // Kinds 1 and 3 do the same thing; kind 2 opens the same dialog with true.
                EventHelper.showFilterDialog(mainActivity, false);
                return a.g_2.c;
            case 2:
                EventHelper.showFilterDialog(mainActivity, true);
                return a.g_2.c;
            case 3:
                EventHelper.showFilterDialog(mainActivity, false);
                return a.g_2.c;
            case 4:
                // Kinds 4 to 6 select a fixed category through EventHelper; kinds 9 and 21 do the
                // same through EventsView.
                EventHelper.setCategory(mainActivity, "allg");
                return a.g_2.c;
            case 5:
                EventHelper.setCategory(mainActivity, "fest");
                return a.g_2.c;
            case 6:
                EventHelper.setCategory(mainActivity, "pride");
                return a.g_2.c;
            case 7:
                // Keeps the current category if one is set, e.g. "pride" stays "pride"; otherwise
                // "fest" is used. Kind 10 works the same way with "allg".
                if (mainActivity.events.length() != 0) {
                    str2 = mainActivity.events;
                }
                EventsView.setCategory(mainActivity, str2);
                return a.g_2.c;
            case 8:
                EventsView.startChatRefresh(mainActivity);
                return a.g_2.c;
            case 9:
                EventsView.setCategory(mainActivity, "allg");
                return a.g_2.c;
            case 10:
                if (mainActivity.events.length() != 0) {
                    str = mainActivity.events;
                }
                EventsView.setCategory(mainActivity, str);
                return a.g_2.c;
            case 11:
                MainTab tab = MainTab.ROOMS;
                m.g_2.e(mainActivity, "<this>");
                // Before switching to the rooms tab, pending work is cancelled and the detail
                // view, city picker and filter are closed so none of them shows over the new tab.
                EventHelper.cancelPending(mainActivity);
                mainActivity.selectedDetail = null;
                mainActivity.cityPickerOpen = false;
                mainActivity.filterOpen = false;
                mainActivity.tab = tab;
                AppUtils.renderScreen(mainActivity, null);
                return a.g_2.c;
            case 12:
                m.g_2.e(mainActivity, "<this>");
                // Parallel to strArr: label i describes iArr[i] km, and 0 means off.
                int[] iArr = {0, 50, 100, 300};
                String[] strArr = {EventHelper.formatText("Aus"), EventHelper.formatText("bis {0} km", 50), EventHelper.formatText("bis {0} km", 100), EventHelper.formatText("bis {0} km", 300)};
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("app", 0);
                // The stored value is looked up in iArr. A value not in the table, e.g. 75, leaves
                // selected at -1 and falls back to the "off" entry.
                int current = sharedPreferences.getInt("evNotifyKm", 0);
                int selected = -1;
                int index = 0;
                while (true) {
                    if (index >= 4) {
                        break;
                    }
                    if (current == iArr[index]) {
                        selected = index;
                        break;
                    }
                    index++;
                }
                if (selected < 0) {
                    selected = 0;
                }
                // The listener receives the same iArr to turn the tapped index back into
                // kilometres.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(EventHelper.formatText("🔔 Hinweis, wenn in der Nähe etwas beginnt")).setSingleChoiceItems((CharSequence[]) strArr, selected, new ChoiceClickListener(mainActivity, iArr, 0));
                HashUtil.showWithNegativeButton("Abbrechen", new Object[0], builder, null);
                return a.g_2.c;
            case 13:
                // Unlike every other kind, this returns the preferences object, so a caller using
                // kind 13 gets a SharedPreferences rather than a.g_2.c.
                return mainActivity.getSharedPreferences("app", 0);
            case 14:
                // Kinds 14 to 16 call resetView with TRUE, FALSE or null, and only 16 passes true
                // as the last argument.
                EventHelper.resetView(mainActivity, Boolean.TRUE, false);
                return a.g_2.c;
            case 15:
                EventHelper.resetView(mainActivity, Boolean.FALSE, false);
                return a.g_2.c;
            case 16:
                EventHelper.resetView(mainActivity, null, true);
                return a.g_2.c;
            case 17:
                // Kinds 17 and 18 switch between active and archived trips and redraw.
                mainActivity.tripsArchived = false;
                AppUtils.renderScreen(mainActivity, null);
                return a.g_2.c;
            case 18:
                mainActivity.tripsArchived = true;
                AppUtils.renderScreen(mainActivity, null);
                return a.g_2.c;
            case 19:
                mainActivity.getClass();
                // Kinds 19 and 20 pick the subtab of the own-data screen by key and redraw.
                mainActivity.mineSubTab = "apps";
                AppUtils.renderScreen(mainActivity, null);
                return a.g_2.c;
            case 20:
                mainActivity.getClass();
                mainActivity.mineSubTab = "laender";
                AppUtils.renderScreen(mainActivity, null);
                return a.g_2.c;
            case 21:
                EventsView.setCategory(mainActivity, "fest");
                return a.g_2.c;
            case 22:
                MainActivity mainActivity2 = this.activity;
                m.g_2.e(mainActivity2, "<this>");
                // Builds the pride search dialog. The text field's listener fills results and the
                // status line. The first call with "" fills the list before the dialog appears,
                // and the fixed 420 dp ScrollView keeps the dialog height stable while results
                // change.
                LinearLayout content = AppUtils.createVerticalLayout(mainActivity2);
                content.setPadding(AppUtils.dpToPx(mainActivity2, 8), AppUtils.dpToPx(mainActivity2, 8), AppUtils.dpToPx(mainActivity2, 8), 0);
                TextView status = AppUtils.createTextView(mainActivity2, "", 13.0f, mainActivity2.getStyles().mutedText, false);
                LinearLayout results = AppUtils.createVerticalLayout(mainActivity2);
                ScrollView scrollView = new ScrollView(mainActivity2);
                scrollView.addView(results);
                content.addView(AppUtils.createEditText(mainActivity2, EventHelper.formatText("Pride suchen"), "", true, new FieldMapper(5), new ShareIntentBuilder(results, status, mainActivity2, 1)));
                content.addView(status, AppUtils.marginParams(mainActivity2, 0, 0, 8, 8, 8, 4, 3));
                content.addView(scrollView, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(mainActivity2, 420)));
                EventHelper.showSearchResults(results, status, mainActivity2, "");
                AlertDialog.Builder searchBuilder = new AlertDialog.Builder(mainActivity2).setTitle(EventHelper.formatText("🔎 Pride suchen")).setView(content);
                HashUtil.showWithNegativeButton("Schließen", new Object[0], searchBuilder, null);
                return a.g_2.c;
            case 23:
                mainActivity.filterOpen = false;
                AppUtils.renderScreen(mainActivity, null);
                return a.g_2.c;
            case 24:
                EventHelper.cancelPending(mainActivity);
                mainActivity.selectedDetail = null;
                AppUtils.renderScreen(mainActivity, null);
                return a.g_2.c;
            case 25:
                EventHelper.requestLocationPermission(mainActivity);
                return a.g_2.c;
            case 26:
                AppUtils.buildWorldMapTask(mainActivity, null, b.q_2.a);
                return a.g_2.c;
            case 27:
                List list = CountryData2.ukRegions;
                m.g_2.e(mainActivity, "c");
                // Only runs when GB is marked visited; the early return inside the loop ends the
                // action silently once any region is ticked.
                Set set = CountryData2.getVisited(mainActivity);
                if (set.contains("GB")) {
                    // The hint is only shown while none of the regions is ticked
                    if (list == null || !list.isEmpty()) {
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            if (set.contains((String) it.next())) {
                                return a.g_2.c;
                            }
                        }
                    }
                    // An empty region list skips the loop, so the hint is shown.
                    EventHelper.showToast(mainActivity, EventHelper.formatText("Großbritannien ist als besucht eingetragen. Hake jetzt die Landesteile ab, in denen du warst."));
                }
                return a.g_2.c;
            case 28:
                // Accepting records that the offer was answered, then turns arrival alerts on.
                mainActivity.getPrefs().edit().putBoolean("arrivalOfferDone", true).apply();
                EventHelper.setArrivalAlertsEnabled(mainActivity, true);
                return a.g_2.c;
            default:
                // Declining records the answer and turns arrival alerts off in one edit, then
                // redraws so the offer disappears.
                mainActivity.getPrefs().edit().putBoolean("arrivalOfferDone", true).putBoolean("arrivalOn", false).apply();
                AppUtils.renderScreen(mainActivity, null);
                return a.g_2.c;
        }
    }
}
