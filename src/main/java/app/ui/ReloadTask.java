/*
 * Runnable that LoadDataTask posts with its fetch outcome. It clears field a of loading first.
 * Only when ready's field a is set does it pass the fetched Fare and the failure flag to
 * EventHelper.updateFlightStatus, along with the views and panels it carries.
 */
package app.ui;

import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

public final class ReloadTask implements Runnable {
    public final m.j_2 loading;
    public final m.j_2 ready;
    public final m.m_2 holder;
    public final m.j_2 result;
    public final TripItem header;
    public final StatusPanel primary;
    public final StatusPanel secondary;
    public final TextView labelA;
    public final TextView labelB;
    public final TextView labelC;
    public final List items;
    public final m.j_2 third;
    public final WebView webView;
    public final m.m_2 holderTwo;

    public ReloadTask(
            m.j_2 loading,
            m.j_2 ready,
            m.m_2 holder,
            m.j_2 result,
            TripItem header,
            StatusPanel primary,
            StatusPanel secondary,
            TextView labelA,
            TextView labelB,
            TextView labelC,
            List items,
            m.j_2 third,
            WebView webView,
            m.m_2 holderTwo) {
        this.loading = loading;
        this.ready = ready;
        this.holder = holder;
        this.result = result;
        this.header = header;
        this.primary = primary;
        this.secondary = secondary;
        this.labelA = labelA;
        this.labelB = labelB;
        this.labelC = labelC;
        this.items = items;
        this.third = third;
        this.webView = webView;
        this.holderTwo = holderTwo;
    }

    @Override
    public final void run() {
        // Reset before the ready check, so it happens on every run even when the update is
        // skipped.
        this.loading.a = false;

        if (this.ready.a) {
            // holder.b must be a Fare or null; from LoadDataTask it is whatever fetchAircraft
            // returned, and it stays unset when that call threw.
            Fare fare = (Fare) this.holder.b;
            boolean failed = this.result.a;

            EventHelper.updateFlightStatus(header, primary, secondary, labelA, labelB, labelC, items, third, webView, holderTwo, fare, failed);
        }
    }
}
