/*
 * Deferred action for a country and area, chosen by kind. Kinds 0 and 1 both call
 * AppContext.showCountry, kind 2 opens the country via openCountry with false and null, and any
 * other kind shows the link dialog. Every branch returns Unit.INSTANCE.
 */
package app.ui;

import core.Unit;
import functions.Task;

public final class ActionTask3 implements Task {
    public final AppContext app;
    public final Country country;
    public final Area filter;
    /**
     * kind is fixed at construction, so one instance always runs the same action however often it
     * is called.
     */
    public final int kind;

    public ActionTask3(AppContext app, Country country, Area area, int kind) {
        this.kind = kind;
        this.app = app;
        this.country = country;
        this.filter = area;
    }

    @Override
    public final Object call() {
        Area area = this.filter;
        Country country = this.country;
        AppContext app = this.app;
        switch (this.kind) {
            case 0:
                AppContext.showCountry(app, country, area);
                return Unit.INSTANCE;
            case 1:
                AppContext.showCountry(app, country, area);
                return Unit.INSTANCE;
            case 2:
                int i = AppContext.INIT_MARKER;
                app.openCountry(country, area, false, null);
                return Unit.INSTANCE;
            default:
                EventUtils.showLinkDialog(app, country, area);
                return Unit.INSTANCE;
        }
    }
}
