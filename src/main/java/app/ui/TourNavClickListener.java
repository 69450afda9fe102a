/*
 * Click handler for the tour card's buttons. Kind 0 (skip) dismisses the tour, kind 1 (back) shows
 * the previous step, and any other kind (next) shows the following step, or dismisses on the last
 * step.
 */
package app.ui;

import android.view.View;

public final class TourNavClickListener implements View.OnClickListener {

    public final int kind;
    public final TourOverlay tour;

    public TourNavClickListener(TourOverlay tourOverlay, int kind) {
        this.kind = kind;
        this.tour = tourOverlay;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.tour.dismiss();
                return;
            case 1:
                {
                    TourOverlay tour = this.tour;
                    tour.showStep(tour.stepIndex - 1);
                    return;
                }
            default:
                {
                    TourOverlay tour = this.tour;
                    // With 3 steps, index 2 satisfies 2 >= 2 and dismisses, while index 1 shows
                    // step 2.
                    if (tour.stepIndex >= tour.steps.size() - 1) {
                        tour.dismiss();
                        return;
                    } else {
                        tour.showStep(tour.stepIndex + 1);
                        return;
                    }
                }
        }
    }
}
