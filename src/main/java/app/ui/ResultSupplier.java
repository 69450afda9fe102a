/*
 * Supplier that, when b is called, opens the place held in the triple as City, Area and String on
 * its activity with the flag true, then returns g_2.c; both kinds behave identically.
 */
package app.ui;

import a.f_2;
import a.g_2;
import l.a_2;

public final class ResultSupplier implements a_2 {
    public final int kind;
    public final HostActivity owner;
    public final f_2 ownerId;

    public ResultSupplier(HostActivity hostActivity, f_2 triple, int i) {
        this.kind = i;
        this.owner = hostActivity;
        this.ownerId = triple;
    }

    @Override
    public final Object b() {
        f_2 triple = this.ownerId;
        HostActivity hostActivity = this.owner;
        switch (this.kind) {
            case 0:
                hostActivity.openPlace((City) triple.a, (Area) triple.b, true, (String) triple.c);
                return g_2.c;
            default:
                hostActivity.openPlace((City) triple.a, (Area) triple.b, true, (String) triple.c);
                return g_2.c;
        }
    }
}
