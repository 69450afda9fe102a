/*
 * Wires the buttons of the filter AlertDialog once it is shown, handing the same filter state
 * holders to two click listeners. The positive button gets a FilterSaveClickListener that also
 * receives the dialog and the filter object. The neutral button gets a RenderClickListener that
 * also receives the sort state. The wiring happens in onShow because AlertDialog creates its
 * buttons only when it is shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public final class FilterDialogShowListener implements DialogInterface.OnShowListener {
    public final EditText input;
    public final MainActivity activity;
    public final m.m_2 regionState;
    public final m.j_2 bookmarkState;
    public final m.l_2 periodState;
    public final m.m_2 categoryState;
    public final m.m_2 radiusState;
    public final m.l_2 eventTypeState;
    public final m.m_2 selectionState;
    public final m.m_2 sortState;
    public final boolean showArt;
    public final EvFilter filterState;
    public final AlertDialog dialog;

    public FilterDialogShowListener(final AlertDialog dialog, final m.m_2 regionState, final m.l_2 periodState, final m.m_2 radiusState, final m.l_2 eventTypeState, final m.m_2 categoryState, final m.m_2 selectionState, final m.j_2 bookmarkState, final boolean showArt, final EditText input, final MainActivity activity, final EvFilter filterState, final m.m_2 sortState) {
        this.dialog = dialog;
        this.regionState = regionState;
        this.periodState = periodState;
        this.radiusState = radiusState;
        this.eventTypeState = eventTypeState;
        this.categoryState = categoryState;
        this.selectionState = selectionState;
        this.bookmarkState = bookmarkState;
        this.showArt = showArt;
        this.input = input;
        this.activity = activity;
        this.filterState = filterState;
        this.sortState = sortState;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        // Setting a click listener directly on the button replaces the dialog's own handler, so
        // this click no longer dismisses the dialog by itself; FilterSaveClickListener receives
        // the dialog to decide that.
        this.dialog.getButton(-1).setOnClickListener((View.OnClickListener)new FilterSaveClickListener(this.regionState, this.periodState, this.radiusState, this.eventTypeState, this.categoryState, this.selectionState, this.bookmarkState, this.showArt, this.input, this.activity, this.dialog, this.filterState));
        // getButton returns null when the dialog was built without a neutral button, and then only
        // the positive button is wired.
        final View button = this.dialog.getButton(-3);
        if (button != null) {
            button.setOnClickListener((View.OnClickListener)new RenderClickListener(this.periodState, this.radiusState, this.activity, this.eventTypeState, this.categoryState, this.selectionState, this.bookmarkState, this.sortState));
        }
    }
}
