/*
 * Sets the distance radius in a shared int holder and then redraws through a function kept in an
 * object holder. Kind 0 refuses a positive radius while no position is known and shows a toast
 * instead. Kind 1 also sets the object holder to "", saves the radius as prideRadius and calls the
 * draw function.
 */
package app.ui;

import java.io.Serializable;

public final class RadiusUpdater implements l.a_2 {
    public final int kind;
    public final int what;
    /**
     * Holds the location array for kind 0 and the draw holder for kind 1; the cast in b() depends
     * on kind.
     */
    public final Serializable why;
    public final MainActivity activity;
    public final m.l_2 value;
    public final m.m_2 holder;

    public RadiusUpdater(int what, double[] location, MainActivity mainActivity, m.l_2 intHolder, m.m_2 objectHolder) {
        this.kind = 0;
        this.what = what;
        this.why = location;
        this.activity = mainActivity;
        this.value = intHolder;
        this.holder = objectHolder;
    }

    public RadiusUpdater(m.l_2 intHolder, int what, m.m_2 objectHolder, MainActivity mainActivity, m.m_2 drawHolder) {
        this.kind = 1;
        this.value = intHolder;
        this.what = what;
        this.holder = objectHolder;
        this.activity = mainActivity;
        this.why = drawHolder;
    }

    @Override
    public final Object b() {
        switch (this.kind) {
            case 0:
                int radius = this.what;
                // A distance filter needs a known position
                if (radius <= 0 || ((double[]) this.why) != null) {
                    this.value.a = radius;
                    // The render function is read when this runs; if it is still null,
                    // m.g_2.g("render") is called and a throw follows.
                    Object obj = this.holder.b;
                    if (obj != null) {
                        ((l.a_2) obj).b();
                        return a.g_2.c;
                    }
                    m.g_2.g("render");
                    throw null;
                }
                EventHelper.showToast(this.activity, EventHelper.formatText("Für die Entfernung bitte eine Stadt wählen oder den Standort erlauben."));
                return a.g_2.c;
            default:
                int newRadius = this.what;
                this.value.a = newRadius;
                this.holder.b = "";
                // Saved so the chosen radius is still set after a restart; apply writes in the
                // background.
                this.activity.getPrefs().edit().putInt("prideRadius", newRadius).apply();
                Object obj2 = ((m.m_2) this.why).b;
                if (obj2 != null) {
                    ((l.a_2) obj2).b();
                    return a.g_2.c;
                }
                m.g_2.g("draw");
                throw null;
        }
    }
}
