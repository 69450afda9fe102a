/*
 * Callback that renames one filter entry. It takes the new name, truncates it to 30 characters,
 * copies the entry with that name, replaces the list slot at index, saves the whole list and
 * redraws the screen.
 */
package app.ui;

import java.util.ArrayList;

import a.Unit;
import l.ValueCallback;
import m.Checks;
import u.StringUtils;

public final class ItemNameUpdater implements ValueCallback {
    public final HostActivity activity;
    public final ArrayList items;
    public final int index;
    public final EvFilter entry;

    public ItemNameUpdater(int index, ArrayList items, EvFilter entry, HostActivity activity) {
        this.items = items;
        this.index = index;
        this.entry = entry;
        this.activity = activity;
    }

    @Override
    public Object accept(Object p) {
        final String n = (String) p;
        // A null name fails here, before the shared list is touched.
        Checks.checkNotNullParameter(n, "n");
        final EvFilter evFilter = EvFilter.copy(
                this.entry, StringUtils.truncate(n, 30), 0, null, null, null, 254);
        // index must lie inside items; otherwise ArrayList.set throws and nothing is saved.
        this.items.set(this.index, evFilter);
        final HostActivity activity;
        // Saving happens before rendering, so the redrawn screen already reflects the stored list.
        EventUtils.saveFilters(this.items, activity = this.activity);
        TripLayouts.renderScreen(activity, null);
        return Unit.INSTANCE;
    }
}
