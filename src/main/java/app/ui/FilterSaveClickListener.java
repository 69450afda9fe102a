/*
 * Handles the filter dialog's confirm button. It reads the current selections from the shared
 * holders and builds an EvFilter from them. When allowEmpty is true it first stores a named copy
 * in the saved-filter list. The dialog is then closed and the filter applied; when allowEmpty is
 * false, a filter for which f.matches(filters) holds is not applied again.
 */
package app.ui;

import arrays.BooleanFlag;
import arrays.Intrinsics;
import arrays.IntHolder;
import arrays.ObjectHolder;
import regex.StringUtils;

import java.util.ArrayList;

/** Save button of the filter dialog: builds the filter
 * from the current selection, optionally stores it under the entered name
 * and applies it. */
public final class FilterSaveClickListener implements android.view.View.OnClickListener {
    /**
     * The holders are read only at click time, so they carry whatever the dialog's controls last
     * set.
     */
    public final ObjectHolder nameState, cityState, artState, dateState;
    public final IntHolder kindState, distanceState;
    public final BooleanFlag openState;
    public final MainActivity context;
    public final EvFilter filters;
    public final android.widget.EditText nameInput;
    public final boolean allowEmpty;
    public final android.app.AlertDialog dialog;

    public FilterSaveClickListener(ObjectHolder nameState, IntHolder kindState,
                                   ObjectHolder cityState, IntHolder distanceState,
                                   ObjectHolder artState, ObjectHolder dateState,
                                   BooleanFlag openState, boolean allowEmpty, android.widget.EditText nameInput,
                                   MainActivity context, android.app.AlertDialog dialog, EvFilter filters) {
        this.nameState = nameState;
        this.kindState = kindState;
        this.cityState = cityState;
        this.distanceState = distanceState;
        this.artState = artState;
        this.dateState = dateState;
        this.openState = openState;
        this.allowEmpty = allowEmpty;
        this.nameInput = nameInput;
        this.context = context;
        this.dialog = dialog;
        this.filters = filters;
    }

    @Override
    public void onClick(android.view.View v) {
        String fName = (String) nameState.value;
        int fKind = kindState.value;
        String fCityCode = (String) cityState.value;
        int fDistance = distanceState.value;
        // The art value is carried over only when nameState holds "fest"; otherwise it is empty.
        String fArt = Intrinsics.areEqual(nameState.value, "fest") ? (String) artState.value : "";
        String fDate = (String) dateState.value;
        boolean fOpen = openState.value;
        EvFilter f = new EvFilter("", fName, fKind, fCityCode, fDistance, fArt, fDate, fOpen);
        if (allowEmpty) {
            // Trimming comes before truncation, so leading spaces do not use up the 30-character
            // limit.
            String fGivenName = StringUtils.take(StringUtils.trim(nameInput.getText().toString()).toString(), 30);
            if (fGivenName.length() == 0) {
                nameInput.setError(EventHelper.formatText("Bitte einen Namen eingeben"));
                // Returning before dismiss keeps the dialog open so a name can be entered.
                return;
            }
            ArrayList fList = EventHelper.loadEventFilters(context);
            // The stored copy carries the entered name; the unnamed f is what gets applied below.
            fList.add(EvFilter.copy(f, fGivenName, 0, null, null, null, 254));
            EventHelper.saveFilters(context, fList);
            EventHelper.showToast(context, EventHelper.formatText("Gespeichert. Der Filter steht jetzt unten in der Leiste."));
        }
        dialog.dismiss();
        if (!allowEmpty) {
            // When f.matches(filters) is true, nothing is applied; with allowEmpty true this check
            // is skipped, so the filter is always applied.
            if (f.matches(filters)) {
                return;
            }
        }
        EventHelper.applyFilter(context, f);
    }
}
