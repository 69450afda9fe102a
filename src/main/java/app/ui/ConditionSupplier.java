/*
 * Yields true once TripLayouts.refreshGeneration no longer equals the generation captured at
 * construction.
 */
package app.ui;

import l.Task;

public final class ConditionSupplier implements Task {
    public final int expected;

    public ConditionSupplier(int gen) { this.expected = gen; }

    @Override
    public final Object call() {
        return expected != TripLayouts.refreshGeneration;
    }
}
