/*
 * Reacts to a tap in a dialog list by turning the position into an AppEntry, storing it for the
 * query through AppStore, then closing the dialog, redrawing the screen and confirming with a
 * toast.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

// Assigns the picked list entry and closes the dialog.
public final class ItemAssignListener implements AdapterView.OnItemClickListener {
    public final m.m_2 list;
    public final MainActivity activity;
    public final String query;
    public final AlertDialog dialog;

    public ItemAssignListener(AlertDialog dialog, String query, m.m_2 list, MainActivity activity) {
        this.list = list;
        this.activity = activity;
        this.query = query;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long itemId) {
        AppEntry pick = (AppEntry) b.i_2.H((List) this.list.b, position);
        // A null entry leaves the dialog open and changes nothing.
        if (pick != null) {
            AppStore.INSTANCE.replaceEntry(this.activity, this.query, pick);
            this.dialog.dismiss();
            // Runs after replaceEntry so the redrawn screen already shows the new assignment.
            AppUtils.renderScreen(this.activity, null);
            EventHelper.showToast(this.activity, EventHelper.formatText("Zugeordnet: {0}", pick.name));
        }
    }
}
