/*
 * Dialog button listener with two behaviors selected by constructor. Kind 0 reads the entered note
 * and submits it on the Background executor as a BackgroundTask, which sends the request and later
 * updates the layout. Kind 1 accepts recognized replacements: it sets the shared flag, overwrites
 * each original plan item with fields from its replacement, saves the trip, re-renders, and offers
 * to extend the trip dates.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import m.BoolRef;
import m.Checks;
import a.Pair;
import org.json.JSONObject;

public final class DialogClickHandler2 implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object input;
    public final HostActivity activity;
    public final Object context;
    public final Object data;
    public final Object listView;

    public DialogClickHandler2(EditText editText, HostActivity activity, Context context, JSONObject data, LinearLayout layout) {
        this.kind = 0;
        this.input = editText;
        this.activity = activity;
        this.context = context;
        this.data = data;
        this.listView = layout;
    }

    /**
     * Fields are reused by type: input holds the flag, context the list of (original, replacement)
     * PlanItem pairs, data the trip, and listView the item list.
     */
    public DialogClickHandler2(BoolRef flag, ArrayList pairs, HostActivity activity, Trip trip, List items) {
        this.kind = 1;
        this.input = flag;
        this.context = pairs;
        this.activity = activity;
        this.data = trip;
        this.listView = items;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (this.kind) {
            case 0: {
                // The text is read here on the UI thread, so the background task receives a plain
                // String and never touches the EditText.
                String text = ((EditText) this.input).getText().toString();
                HostActivity activity = this.activity;
                ThreadPoolExecutor executor = Background.executor;
                executor.execute(new BackgroundTask((Context) this.context, text, activity, (JSONObject) this.data, (LinearLayout) this.listView));
                return;
            }
            default: {
                ((BoolRef) this.input).value = true;
                for (Pair pair : (ArrayList<Pair>) this.context) {
                    PlanItem orig = (PlanItem) pair.first;
                    PlanItem rec = (PlanItem) pair.second;
                    // Each original becomes a "train" item with its number cleared. Carrier,
                    // title, from and to come from the replacement, and each must be non-null or
                    // checkNotNullParameter throws partway through the loop.
                    orig.kind = "train";
                    Checks.checkNotNullParameter(rec.carrier, "<set-?>");
                    orig.carrier = rec.carrier;
                    orig.number = "";
                    Checks.checkNotNullParameter(rec.title, "<set-?>");
                    orig.title = rec.title;
                    Checks.checkNotNullParameter(rec.from, "<set-?>");
                    orig.from = rec.from;
                    Checks.checkNotNullParameter(rec.to, "<set-?>");
                    orig.to = rec.to;
                }
                // A single save after the loop persists every pair's change; the screen is
                // re-rendered before the date-extension offer is made.
                HolidayStore.INSTANCE.save(this.activity, (Trip) this.data);
                TripLayouts.renderScreen(this.activity, null);
                ItineraryUtils.offerTripDateExtension((List) this.listView, this.activity, (Trip) this.data);
                return;
            }
        }
    }
}
