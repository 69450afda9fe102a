/*
 * Offers two dialogs for a Registration, picked by kind, which the constructor's argument order
 * fixes. Kind 0 opens a chooser: a search field over a list built from the activity's detail map
 * values, refiltered as the user types, where a tap on an entry goes to ItemAssignListener with
 * the key. Any other kind asks to confirm deletion and hands the key to a ConfirmClickListener2 on
 * the positive button. Both paths build their dialogs inside b() and return a.g_2.c.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Collection;
import java.util.List;
import java.util.Map;

// Actions on a registration: assign it to an app from a searchable list, or confirm its deletion.
public final class AssignAction implements l.a_2 {
    public final int kind;
    public final MainActivity context;
    public final String key;
    public final Registration item;

    /**
     * (context, key, item) sets kind 0, the chooser; the other constructor, with item before key,
     * sets kind 1, the delete prompt.
     */
    public AssignAction(MainActivity context, String key, Registration item) {
        this.kind = 0;
        this.context = context;
        this.key = key;
        this.item = item;
    }

    public AssignAction(MainActivity context, Registration item, String key) {
        this.kind = 1;
        this.context = context;
        this.item = item;
        this.key = key;
    }

    @Override
    public final Object b() {
        switch (this.kind) {
            case 0: {
                // The registration's name serves both as the starting search text and as the title
                // argument.
                String filtertext = this.item.name;
                MainActivity mainactivity = this.context;
                m.g_2.e(mainactivity, "<this>");
                String entryKey = this.key;
                m.g_2.e(entryKey, "key");
                Collection values = ((Map) mainactivity.detailMap).values();
                SortComparator2 varCallback = new SortComparator2(8);
                List visibleApps = b.i_2.O(values, varCallback);
                LinearLayout col = AppUtils.createLayout(mainactivity);
                int dpToPx = AppUtils.dpToPx(mainactivity, 16);
                int dpToPx2 = AppUtils.dpToPx(mainactivity, 8);
                int dpToPx3 = AppUtils.dpToPx(mainactivity, 16);
                // Padding of 16, 8 and 16 dp on left, top and right and none at the bottom,
                // converted to pixels for this screen.
                col.setPadding(dpToPx, dpToPx2, dpToPx3, 0);
                EditText search = new EditText(mainactivity);
                String str = "App suchen";
                search.setHint(EventHelper.formatText(str));
                search.setSingleLine(true);
                search.setText(filtertext);
                col.addView(search);
                ListView list1 = new ListView(mainactivity);
                // The list gets full width (-1) and a fixed height of 360 dp, so the dialog keeps
                // its size while the results change.
                int h = AppUtils.dpToPx(mainactivity, 360);
                LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(-1, h);
                col.addView(list1, p1);
                // vis.b holds the list currently shown; the filter updates, the text watcher task
                // and the click listener share it, so a tapped position maps to the filtered entry
                // rather than the full list.
                m.m_2 vis = new m.m_2();
                vis.b = visibleApps;
                ListView listView = list1;
                MainActivity mainActivity = mainactivity;
                EventHelper.updateSearchList(vis, visibleApps, list1, mainactivity, filtertext);
                // If filtering by the name finds nothing, the list is refilled with an empty
                // filter text, so the chooser does not open blank.
                if (((List) vis.b).isEmpty()) {
                    EventHelper.updateSearchList(vis, visibleApps, listView, mainActivity, "");
                }
                DialogTask update = new DialogTask(search, vis, visibleApps, listView, mainActivity);
                // Each text change goes through DebounceTextWatcher, which is given the DialogTask
                // that refilters vis.
                search.addTextChangedListener(new DebounceTextWatcher(search, update));
                AlertDialog.Builder dbb = new AlertDialog.Builder(mainActivity);
                String title = "Zuordnen: {0}";
                Object[] titleformatArgs = {filtertext};
                String titleformat = EventHelper.formatText(title, titleformatArgs);
                AlertDialog.Builder dialog = dbb.setTitle(titleformat);
                AlertDialog.Builder dbbv = dialog.setView(col);
                String canceltext = EventHelper.formatText("Abbrechen");
                AlertDialog.Builder dbbn = dbbv.setNegativeButton(canceltext, null);
                AlertDialog chooser = dbbn.create();
                // The listener needs the created dialog, so it is attached only after create(),
                // and show() comes last.
                ItemAssignListener listener = new ItemAssignListener(chooser, entryKey, vis, mainActivity);
                listView.setOnItemClickListener(listener);
                chooser.show();
                return a.g_2.c;
            }
            default: {
                MainActivity mainactivity = this.context;
                Registration entry = this.item;
                AlertDialog.Builder dbb = new AlertDialog.Builder(mainactivity);
                AlertDialog.Builder dialog = dbb.setTitle(EventHelper.formatText("Eintrag löschen?"));
                AlertDialog.Builder dbbv = dialog.setMessage(entry.name);
                String delTitle = "Löschen";
                String delTitleFormat = EventHelper.formatText(delTitle);
                // Kind 0 of ConfirmClickListener2 receives the activity and the registration key,
                // so the deletion acts on the key, not on the displayed name.
                ConfirmClickListener2 vari = new ConfirmClickListener2(mainactivity, this.key, 0);
                AlertDialog.Builder dbbp = dbbv.setPositiveButton(delTitleFormat, vari);
                String canceltext = "Abbrechen";
                Object[] bre = new Object[0];
                m.d_2.f(canceltext, bre, dbbp, null);
                return a.g_2.c;
            }
        }
    }
}
