/*
 * Resets a form's shared state holders to their defaults when clicked, then calls the render
 * callback so the screen redraws from the new values.
 */
package app.ui;

public final class FormResetListener implements android.view.View.OnClickListener {
    public final m.l_2 selectedIndex;

    public final m.n_2 locationText;

    public final HostActivity activity;

    public final m.l_2 distanceHolder;

    public final m.n_2 dateText;

    public final m.n_2 unitText;

    public final m.j_2 checked;

    public final m.n_2 renderer;

    public FormResetListener(m.l_2 selectedIndex, m.n_2 locationText, HostActivity activity, m.l_2 distanceHolder, m.n_2 dateText, m.n_2 unitText, m.j_2 checked, m.n_2 renderer) {
        this.selectedIndex = selectedIndex;
        this.locationText = locationText;
        this.activity = activity;
        this.distanceHolder = distanceHolder;
        this.dateText = dateText;
        this.unitText = unitText;
        this.checked = checked;
        this.renderer = renderer;
    }

    @Override
    public final void onClick(android.view.View view) {
        // The defaults are index 0, location from EventUtils.regionKey, distance 0, an empty date,
        // unit "km" and the flag cleared.
        this.selectedIndex.a = 0;
        m.n_2 location = (m.n_2) this.locationText;
        location.b = EventUtils.regionKey(this.activity);
        this.distanceHolder.a = 0;
        m.n_2 date = (m.n_2) this.dateText;
        date.b = "";
        m.n_2 unit = (m.n_2) this.unitText;
        unit.b = "km";
        this.checked.a = false;
        Object render = this.renderer.b;
        // The render callback must be set before the first click. A null value ends in throw null,
        // which raises a NullPointerException.
        if (render == null) {
            m.g_2.g("render");
            throw null;
        }
        ((l.a_2) render).b();
    }
}
