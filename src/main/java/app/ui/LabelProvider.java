/*
 * Gives the PlanItem's end date as the label when signum is 2, and its start date for any other
 * value.
 */
package app.ui;

public final class LabelProvider {
    public final PlanItem source;

    public final int signum;

    public LabelProvider(PlanItem planItem, int i) {
        this.source = planItem;
        this.signum = i;
    }

    public final String getLabel() {
        PlanItem planItem = this.source;
        return this.signum == 2 ? planItem.endDate() : planItem.startDate();
    }
}
