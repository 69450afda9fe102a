/*
 * Long-click listener whose kind picks the action: kinds 0 and 1 both open the item menu for a
 * City and Area, and any other kind removes a place string from the stored recentPlaces list and
 * then calls onShowAll on the listener. Every branch returns true, consuming the long click.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public final class LongClickHandler2 implements View.OnLongClickListener {
    public final HostActivity activity;
    public final int kind;
    public final Object listener;
    public final Object payload;

    public LongClickHandler2(HostActivity hostActivity, Object obj, Object obj2, int i) {
        this.kind = i;
        this.activity = hostActivity;
        this.payload = obj;
        this.listener = obj2;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0:
                TripLayouts.showItemMenu(this.activity, (City) this.payload, (Area) this.listener);
                return true;
            case 1:
                TripLayouts.showItemMenu(this.activity, (City) this.payload, (Area) this.listener);
                return true;
            default:
                HostActivity hostActivity2 = this.activity;
                String str = (String) this.payload;
                // The list is kept as one newline-joined string; a missing value reads as empty.
                String strString = hostActivity2.prefs().getString("recentPlaces", "");
                if (strString == null) {
                    strString = "";
                }
                Iterable listSplit = u.i_2.M(strString, new String[]{"\n"}, 0, 6);
                ArrayList arrayList = new ArrayList();
                Iterator it = listSplit.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    String str2 = (String) next;
                    // Every copy of the clicked string is dropped, along with entries rejected by
                    // u.i_2.G, so duplicates vanish too.
                    if (!u.i_2.G(str2) && !str2.equals(str)) {
                        arrayList.add(next);
                    }
                }
                // apply writes asynchronously, so onShowAll below may run before the change
                // reaches disk, though later reads from prefs already see it.
                hostActivity2.prefs().edit().putString("recentPlaces", b.i_2.J(arrayList, "\n", null, null, null, 62)).apply();
                ((ShowAllOnMapListener) this.listener).onShowAll();
                return true;
        }
    }
}
