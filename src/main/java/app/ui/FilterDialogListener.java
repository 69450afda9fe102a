/*
 * Handles the choice picked in a menu for the saved filter at index: 0 opens a rename prompt, 1
 * replaces the filter with the current event filter, and 2 deletes it. Any other value does
 * nothing. Options 1 and 2 save the list and redraw the screen, while renaming is left to
 * ItemNameUpdater.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class FilterDialogListener implements DialogInterface.OnClickListener {
    public final HostActivity activity;

    public final EvFilter filter;

    public final ArrayList filters;

    public final int index;

    public FilterDialogListener(int index, ArrayList filters, EvFilter filter, HostActivity activity) {
        super();
        this.activity = activity;
        this.filter = filter;
        this.filters = filters;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EvFilter evFilter = this.filter;
        ArrayList arrayList = this.filters;
        HostActivity hostActivity = this.activity;
        String name = evFilter.name;
        int i = this.index;
        switch (which) {
            case 0: {
                InputDialogs.showTextInput(hostActivity, EventUtils.translate("Name des Filters"), name, new ItemNameUpdater(i, arrayList, evFilter, hostActivity));
                break;
            }
            case 1: {
                // The current filter from EventUtils.loadEventFilter is copied under the old name,
                // so the entry keeps its label.
                arrayList.set(i, EvFilter.copy(EventUtils.loadEventFilter(hostActivity), name, 0, null, null, null, 254));
                EventUtils.saveFilters(arrayList, hostActivity);
                EventUtils.showToast(hostActivity, EventUtils.translate("Filter aktualisiert."));
                TripLayouts.renderScreen(hostActivity, null);
                break;
            }
            case 2: {
                // Later filters shift down one place, so indexes captured before the removal no
                // longer point to the same filters.
                arrayList.remove(i);
                EventUtils.saveFilters(arrayList, hostActivity);
                TripLayouts.renderScreen(hostActivity, null);
                break;
            }
        }
    }
}
