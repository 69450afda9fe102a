package app.ui;

/**
 * Kind 0 sets the holder to the value, and any other kind toggles it. Both then run the render
 * callback.
 */
public final class FieldUpdater implements l.a_2 {
    public final int kind;
    public final m.m_2 holder;
    public final String value;
    public final m.m_2 renderTarget;

    public FieldUpdater(m.m_2 holder, String value, m.m_2 renderTarget, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.value = value;
        this.renderTarget = renderTarget;
    }

    @Override
    public final Object b() {
        switch (this.kind) {
            case 0:
                this.holder.b = this.value;
                Object obj = this.renderTarget.b;
                // The render callback must be set before this runs. If it is still null, m.g_2.g
                // is called and a throw follows.
                if (obj != null) {
                    ((l.a_2) obj).b();
                    return a.g_2.c;
                }
                m.g_2.g("render");
                throw null;
            default:
                m.m_2 current = this.holder;
                // Selecting the already selected value clears it
                current.b = m.g_2.a(current.b, this.value) ? "" : this.value;
                Object obj2 = this.renderTarget.b;
                if (obj2 != null) {
                    ((l.a_2) obj2).b();
                    return a.g_2.c;
                }
                m.g_2.g("render");
                throw null;
        }
    }
}
