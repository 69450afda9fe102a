/*
 * Toggles a country's code in the owning activity's seenPlaces on click, removing it if the row
 * was built as selected and adding it otherwise, then redraws the places into the container.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

public final class SelectionToggleListener implements View.OnClickListener {

    /**
     * State captured at construction; onClick reads it but never changes it.
     */
    public final boolean selected;
    public final MainActivity owner;
    public final Country country;
    public final LinearLayout container;

    public SelectionToggleListener(boolean selected, MainActivity owner, Country country, LinearLayout container) {
        this.selected = selected;
        this.owner = owner;
        this.country = country;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        if (selected) {
            owner.seenPlaces.remove(country.code);
        } else {
            owner.seenPlaces.add(country.code);
        }
        // Redraws after every change so the container shows the updated set.
        EventHelper.renderPlaces(owner, container);
    }
}
