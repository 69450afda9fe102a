/*
 * Deferred call that, when b() runs, passes the payload's three parts to
 * MainActivity.selectLocation as country, city and text, with the flag set to true. Both kind
 * branches make the same call.
 */
package app.ui;

public final class DeferredAction3 implements l.a_2 {

    public final int kind;
    public final MainActivity host;
    public final a.f_2 payload;

    public DeferredAction3(MainActivity mainActivity, a.f_2 payload, int kind) {
        this.kind = kind;
        this.host = mainActivity;
        this.payload = payload;
    }

    @Override
    public final Object b() {
        switch (this.kind) {
            case 0:
                // The casts throw ClassCastException if the payload holds other types.
                this.host.selectLocation((Country) this.payload.a, (City) this.payload.b, true, (String) this.payload.c);
                return a.g_2.c;
            default:
                this.host.selectLocation((Country) this.payload.a, (City) this.payload.b, true, (String) this.payload.c);
                return a.g_2.c;
        }
    }
}
