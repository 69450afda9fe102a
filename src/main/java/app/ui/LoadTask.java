/*
 * Holds the views, lists, flags and panels of one plan item, so that b can either start a
 * background load or refresh the status at once. If items is non-empty and the started flag is
 * clear, b hands the same references to a LoadDataTask on the network executor. If items is empty,
 * b calls EventHelper.updateFlightStatus directly on the calling thread.
 */
package app.ui;

import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public final class LoadTask implements l.a_2 {
    public final m.j_2 started;
    public final List items;
    public final MainActivity host;
    public final m.j_2 loaded;
    public final PlanItem item;
    public final StatusPanel primary;
    public final StatusPanel secondary;
    public final TextView labelA;
    public final TextView labelB;
    public final TextView labelC;
    public final m.j_2 flagged;
    public final WebView webView;
    public final m.m_2 holder;

    public LoadTask(WebView webView, TextView labelA, TextView labelB,
              TextView labelC, List items, m.j_2 started,
              m.j_2 loaded, m.j_2 flagged, m.m_2 holder,
              StatusPanel primary, StatusPanel secondary, MainActivity host, PlanItem item) {
        this.started = started;
        this.items = items;
        this.host = host;
        this.loaded = loaded;
        this.item = item;
        this.primary = primary;
        this.secondary = secondary;
        this.labelA = labelA;
        this.labelB = labelB;
        this.labelC = labelC;
        this.flagged = flagged;
        this.webView = webView;
        this.holder = holder;
    }

    @Override
    public final Object b() {
        // If items is non-empty but a load has already started, neither branch runs and b only
        // returns.
        if (!this.started.a && !this.items.isEmpty()) {
            // The flag is set before the task is queued, so a second call that arrives before the
            // task runs does not queue another load.
            this.started.a = true;
            ThreadPoolExecutor executor = BackgroundExecutors.networkExecutor;
            LoadDataTask task = new LoadDataTask(this.webView, this.labelA, this.labelB,
                    this.labelC, this.items, this.started, this.loaded,
                    this.flagged, this.holder, this.primary, this.secondary, this.host, this.item);

            executor.execute(task);
        } else if (this.items.isEmpty()) {
            EventHelper.updateFlightStatus(this.item, this.primary, this.secondary,
                    this.labelA, this.labelB, this.labelC, this.items, this.flagged,
                    this.webView, this.holder, null, false);
        }

        return a.g_2.c;
    }
}
