/*
 * Deferred action for one plan entry of a trip. Kind 0 opens the entry dialog with the entry's own
 * kind. Any other kind asks for confirmation before deleting, and the deletion itself is left to
 * ActionClickListener.
 */
package app.ui;

import android.app.AlertDialog;
import arrays.HashUtil;

public final class EntryAction implements l.a_2 {
    public final int kind;
    public final MainActivity activity;
    public final Trip data;
    public final PlanItem entry;

    public EntryAction(MainActivity mainActivity, Trip trip, PlanItem planItem, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.data = trip;
        this.entry = planItem;
    }

    @Override
    public final Object b() {
        switch (this.kind) {
            case 0:
                AppUtils.showEntryDialog(this.activity, this.data, this.entry, this.entry.kind);
                return a.g_2.c;
            default:
                // Only the positive button carries a listener that acts on the entry, so
                // cancelling leaves the trip unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setTitle(EventHelper.formatText("Eintrag löschen?")).setPositiveButton(EventHelper.formatText("Löschen"), new ActionClickListener(this.data, this.activity, this.entry));
                HashUtil.showWithNegativeButton("Abbrechen", new Object[0], builder, null);
                return a.g_2.c;
        }
    }
}
