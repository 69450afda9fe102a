/*
 * Immutable value pairing a PrideEvent presenter, checked non-null at construction, with enabled
 * and visible flags.
 */
package app.ui;

import m.Checks;

public final class PresenterState extends AbstractBase {
    public final PrideEvent presenter;
    public final boolean enabled;
    public final boolean visible;

    public PresenterState(PrideEvent pr, boolean enabled, boolean visible) {
        super();
        Checks.checkNotNullParameter(pr, "pr");
        this.presenter = pr;
        this.enabled = enabled;
        this.visible = visible;
    }
}
