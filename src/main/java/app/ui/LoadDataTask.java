/*
 * Fetches aircraft data for a list of items and hands the outcome to the owner's mainHandler as a
 * ReloadTask. run stores the fetched value in a fresh result object and records any exception in a
 * fresh failed object instead of throwing. Because of this, the ReloadTask is posted in both
 * cases. The views, panels and other constructor arguments pass to ReloadTask unchanged.
 */
package app.ui;

import android.os.Handler;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

public final class LoadDataTask implements Runnable {

    public final List items;
    public final MainActivity owner;
    public final m.j_2 first;
    public final m.j_2 second;
    public final TripItem header;
    public final StatusPanel primary;
    public final StatusPanel secondary;
    public final TextView labelA;
    public final TextView labelB;
    public final TextView labelC;
    public final m.j_2 third;
    public final WebView webView;
    public final m.m_2 holder;

    public LoadDataTask(
            WebView webView,
            TextView labelA,
            TextView labelB,
            TextView labelC,
            List items,
            m.j_2 first,
            m.j_2 second,
            m.j_2 third,
            m.m_2 holder,
            StatusPanel primary,
            StatusPanel secondary,
            MainActivity owner,
            TripItem header) {
        this.items = items;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.header = header;
        this.primary = primary;
        this.secondary = secondary;
        this.labelA = labelA;
        this.labelB = labelB;
        this.labelC = labelC;
        this.third = third;
        this.webView = webView;
        this.holder = holder;
    }

    @Override
    public final void run() {
        List items = this.items;
        m.m_2 result = new m.m_2();
        // Fresh on each run; if fetchAircraft throws, result.b stays unset and failed.a becomes
        // true.
        m.j_2 failed = new m.j_2();

        try {
            result.b = EventHelper.fetchAircraft(items);
        } catch (Exception e) {
            failed.a = true;
        }

        MainActivity owner = this.owner;
        Handler handler = owner.mainHandler;
        // Argument order matters: first and second become ReloadTask's loading and ready, result
        // becomes its holder, failed its result, and holder its holderTwo.
        Runnable task = new ReloadTask(this.first, this.second, result, failed, this.header, this.primary, this.secondary, this.labelA, this.labelB, this.labelC, items, this.third, this.webView, this.holder);
        handler.post(task);
    }
}
