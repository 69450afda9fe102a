/*
 * Handles the reply to reporting a chat message. Status 200 marks the reported message with
 * "gemeldet" and drops it from the shown list if the reply sets "ausgeblendet". It then re-renders
 * the list from the same holders, flags and views and thanks the user in a toast. Any other status
 * is shown as a server error built from the reply JSON.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import arrays.BooleanFlag;
import arrays.Intrinsics;
import arrays.ObjectHolder;
import base.Unit;
import functions.BiCallback;

public final class ReportCallback implements BiCallback {
    public final HostActivity host;
    public final JSONObject report;
    public final LinearLayout container;
    public final String messageId;
    public final ObjectHolder listRef;
    public final ScrollView scrollView;
    public final ObjectHolder listRef2;
    public final String label;
    public final BooleanFlag holder;
    public final BooleanFlag holder2;

    public ReportCallback(LinearLayout container, ScrollView scrollView, String messageId, String label,
                   BooleanFlag holder, BooleanFlag holder2,
                   ObjectHolder listRef, ObjectHolder listRef2, JSONObject report, HostActivity host) {
        this.report = report;
        this.listRef = listRef;
        this.host = host;
        this.messageId = messageId;
        this.scrollView = scrollView;
        this.container = container;
        this.listRef2 = listRef2;
        this.holder = holder;
        this.label = label;
        this.holder2 = holder2;
    }

    @Override
    public Object apply(Object newBroadcast, Object deviceId) {
        int r = ((Integer) newBroadcast).intValue();
        JSONObject report = (JSONObject) deviceId;
        Intrinsics.checkNotNullParameter(report, "j");
        HostActivity activity = this.host;
        try {
            if (r == 200) {
                // The field this.report is the reported message, while the report parameter is the
                // server's reply; only the field is changed.
                this.report.put("gemeldet", true);
                JSONObject m = report;
                if (m.optBoolean("ausgeblendet")) {
                    // drop the reported message from the shown list
                    ArrayList kept = new ArrayList();
                    for (Object item : (Iterable) this.listRef.element) {
                        if (!Intrinsics.areEqual(((JSONObject) item).optString("id"), this.messageId)) {
                            kept.add(item);
                        }
                    }
                    this.listRef.element = kept;
                }
                // Runs whether or not anything was removed, after the holder already points at the
                // new list.
                EventHelper.renderMessages(this.scrollView, this.container,
                        this.listRef, activity, this.listRef2,
                        this.holder, this.label, this.holder2);
                EventHelper.showToast(activity,
                        EventHelper.formatText("Danke, die Meldung ist angekommen."));
            } else {
                EventHelper.showServerError(activity, report);
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return Unit.INSTANCE;
    }

    // passes the checked exception on unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
