/*
 * Bundles several UI actions into one Task whose execute() switches on type, a code fixed by the
 * constructor used. The generic slots target, data, view and extra hold different objects per
 * action, so each branch casts them back to what its constructor stored; a slot holding the wrong
 * type fails with ClassCastException only when execute runs. The actions are a field search, a
 * flight number lookup, posting a new name, restarting a 5 s ticker, a confirmation dialog,
 * switching a list mode, a connection search, and revealing or scrolling to a tagged section.
 * Longer work goes to Background.executor, and checked exceptions leave execute unwrapped.
 */
package app.ui;

import a.Unit;
import android.app.AlertDialog;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import l.Task;
import m.BoolRef;
import m.Checks;
import m.Holder;
import m.ViewUtils;
import org.json.JSONObject;
import u.StringUtils;

public final class ActionHandler implements Task {
    public final int type;
    public final HostActivity context;
    public final Object target;
    public final Object data;
    public final Object extra;
    public final Object view;

    /**
     * type 4: target is the label put into the dialog message, data the value handed to the
     * confirm handler, view the dialog the new one belongs to, extra a Holder.
     */
    public ActionHandler(HostActivity context, String label, String href, 
                         AlertDialog d, Holder holder) {
        type = 4;
        this.context = context;
        target = label;
        data = href;
        view = d;
        this.extra = holder;
    }

    /**
     * The caller picks the type: 1 selects the flight lookup and any value outside 0 to 6 the
     * section branch; the four slots must then carry the objects that branch casts them to.
     */
    public ActionHandler(Object task, HostActivity context, 
                         Serializable data, View row, Object extra, int segmentIdx) {
        this.type = segmentIdx;
        this.target = task;
        this.context = context;
        this.data = data;
        this.view = row;
        this.extra = extra;
    }

    /**
     * type 0: field search through EventUtils.startSearch with the map of input fields and the
     * status view.
     */
    public ActionHandler(EditText field, TextView layout, LinkedHashMap fields, 
                         Holder holder, HostActivity activity) {
        type = 0;
        target = field;
        data = fields;
        view = layout;
        extra = holder;
        context = activity;
    }

    /**
     * type 2: posts the field's text under "name"; the given JSONObject and Holder go to the
     * completion callback, the BoolRef to postJsonAsync.
     */
    public ActionHandler(EditText e, JSONObject body, Holder holder, HostActivity activity,
                         BoolRef ref) {
        type = 2;
        target = e;
        data = body;
        extra = holder;
        context = activity;
        view = ref;
    }

    /**
     * type 5: target is the mode to switch to, data the cached position, extra receives the mode
     * and view holds the render task.
     */
    public ActionHandler(String render, double[] map, HostActivity activity, 
                         Holder mode, Holder renderHolder) {
        type = 5;
        target = render;
        data = map;
        context = activity;
        extra = mode;
        view = renderHolder;
    }

    /**
     * type 6: map of from/to fields, a Supplier for the departure timestamp, the result view and
     * the field with the number to search.
     */
    public ActionHandler(LinkedHashMap h, Supplier s, TextView tv, EditText t,
                         HostActivity activity) {
        type = 6;
        data = h;
        extra = s;
        view = tv;
        this.target = t;
        context = activity;
    }

    /**
     * type 3: target is cleared on run, extra holds the tick Runnable, and data and view are the
     * two flags that allow re-posting it.
     */
    public ActionHandler(BoolRef handler, HostActivity a, Holder run, 
                         BoolRef delayed, BoolRef running) {
        type = 3;
        target = handler;
        this.context = a;
        extra = run;
        data = delayed;
        view = running;
    }

    @Override
    public Object execute() {
        try {
            switch (type) {
                case 0: {
                    EditText field = (EditText) target;
                    LinkedHashMap linked = (LinkedHashMap) data;
                    TextView view = (TextView) this.view;
                    Holder temp = (Holder) extra;
                    HostActivity host = context;
                    EventUtils.startSearch(field, linked, view, temp, host, true);
                    return Unit.INSTANCE;
                }
                case 1: {
                    EditText input = (EditText) target;
                    HostActivity host = context;
                    LinkedHashMap fields = (LinkedHashMap) data;
                    TextView status = (TextView) view;
                    FlightLookupTarget lookupTarget = (FlightLookupTarget) extra;
                    // A null from normalizeFlightNumber means the text was not recognised as a
                    // flight number; only a toast is shown.
                    String ident = TripLayouts.normalizeFlightNumber(input.getText().toString());
                    if (ident == null) {
                        EventUtils.showToast(host, EventUtils.translate("Flugnummer nicht erkannt"));
                    } else {
                        Boolean worker = EventUtils.cachedFlag;
                        // Only when cachedFlag is exactly TRUE (null counts as not set) does the
                        // lookup run in the background, with from/to text defaulting to "" and
                        // progress shown in status; otherwise the flight page on the public
                        // tracking site is opened.
                        if (Checks.areEqual(worker, Boolean.TRUE)) {
                            EditText departField = (EditText) fields.get("from");
                            String depart = "";
                            Editable editable = departField != null ? departField.getText() : null;
                            if (editable != null) {
                                depart = editable.toString();
                            }
                            EditText arriveField = (EditText) fields.get("to");
                            String arrive = "";
                            Editable editable2 = arriveField != null ? arriveField.getText() : null;
                            if (editable2 != null) {
                                arrive = editable2.toString();
                            }
                            Checks.checkNotNullParameter(host, "<this>");
                            status.setVisibility(0);
                            status.setText(EventUtils.translate("Suche …"));
                            Background.executor.execute(new FlightRunnable(host, ident, depart, arrive, status, lookupTarget, 3));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb = sb.append("https://www.flightaware.com/live/flight/");
                            String url = sb.append(ident).toString();
                            EventUtils.openLink(host, url);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    EditText input = (EditText) target;
                    Holder view = (Holder) extra;
                    HostActivity host = context;
                    BoolRef flag = (BoolRef) this.view;
                    JSONObject requestBody = new JSONObject();
                    requestBody.put("name", input.getText().toString());
                    EventUtils.postJsonAsync(host, flag, "POST", "name", requestBody,
                        new PostCallback((JSONObject) data, view, host, 0));
                    return Unit.INSTANCE;
                }
                case 3: {
                    BoolRef running = (BoolRef) target;
                    HostActivity host = context;
                    Holder ticker = (Holder) extra;
                    BoolRef visible = (BoolRef) data;
                    BoolRef flag = (BoolRef) view;
                    // Clearing running and removing the pending tick before re-posting keeps this
                    // path from queuing the tick twice; it is posted again after 5000 ms only when
                    // both flags are set.
                    running.value = false;
                    Handler mainHandler = host.mainHandler;
                    Object tick = ticker.value;
                    if (tick == null) {
                        // A null tick means the Holder was never filled, which is reported through
                        // throwUninitialized.
                        Checks.throwUninitialized("tick");
                        throw null;
                    }
                    mainHandler.removeCallbacks((Runnable) tick);
                    if (visible.value && flag.value) {
                        Handler delayedHandler = host.mainHandler;
                        Object nextTick = ticker.value;
                        if (nextTick == null) {
                            Checks.throwUninitialized("tick");
                            throw null;
                        }
                        delayedHandler.postDelayed((Runnable) nextTick, 5000L);
                    }
                    return Unit.INSTANCE;
                }
                case 4: {
                    HostActivity host = context;
                    AlertDialog parent = (AlertDialog) view;
                    String station = (String) target;
                    Holder item = (Holder) extra;
                    String name = (String) data;
                    // The translated template gets the label as argument {0}; confirming hands
                    // parent dialog, data value, Holder and host to DialogClickHandler.
                    AlertDialog.Builder builder = new AlertDialog.Builder(host)
                            .setMessage(EventUtils.translate("„{0}“ abmelden? Dort ist danach eine neue Anmeldung nötig.", new Object[]{station}));
                    String label = EventUtils.translate("Abmelden");
                    AlertDialog.Builder withPositive = builder.setPositiveButton(label, new DialogClickHandler(parent, name, item, host));
                    ViewUtils.setNegativeButton("Abbrechen", new Object[0], withPositive, null);
                    withPositive.show();
                    return Unit.INSTANCE;
                }
                case 5: {
                    String mode = (String) target;
                    double[] cachedPos = (double[]) data;
                    // Distance mode "km" needs a known position: with data null only a toast is
                    // shown and the mode stays as it was. Any other mode, or km with a position,
                    // is stored in extra and the render task in view runs at once.
                    if (mode.equals("km") && cachedPos == null) {
                        HostActivity host = context;
                        String msg = EventUtils.translate("Für die Entfernung bitte eine Stadt wählen oder den Standort erlauben.");
                        EventUtils.showToast(host, msg);
                    } else {
                        ((Holder) extra).value = mode;
                        Object r = ((Holder) view).value;
                        if (r == null) {
                            Checks.throwUninitialized("render");
                            throw null;
                        }
                        ((Task) r).execute();
                    }
                    return Unit.INSTANCE;
                }
                case 6: {
                    LinkedHashMap map = (LinkedHashMap) data;
                    EditText fromField = (EditText) map.get("from");
                    Editable fromText = fromField != null ? fromField.getText() : null;
                    String fromStr = "";
                    if (fromText != null) {
                        fromStr = StringUtils.trim((CharSequence) fromText.toString()).toString();
                    }
                    EditText toField = (EditText) map.get("to");
                    String toStr = "";
                    Editable toText = toField != null ? toField.getText() : null;
                    if (toText != null) {
                        toStr = StringUtils.trim((CharSequence) toText.toString()).toString();
                    }
                    String timestamp = (String) ((Supplier) extra).get();
                    TextView resultView = (TextView) view;
                    resultView.setVisibility(0);
                    // The search needs non-blank trimmed from and to values and a timestamp of at
                    // least 16 characters; only the first 16 are sent, so a 19-character value
                    // loses its last 3. Each value is URL-encoded as UTF-8 into the nr, von, nach
                    // and ab parameters.
                    if (!StringUtils.isBlank(fromStr) && !StringUtils.isBlank(toStr) && timestamp.length() >= 16) {
                        resultView.setText(EventUtils.translate("Suche …"));
                        EditText reqField = (EditText) target;
                        StringBuilder sb = new StringBuilder()
                            .append("nr=").append(URLEncoder.encode(StringUtils.trim((CharSequence) reqField.getText().toString()).toString(), "UTF-8"))
                            .append("&von=").append(URLEncoder.encode(fromStr, "UTF-8"))
                            .append("&nach=").append(URLEncoder.encode(toStr, "UTF-8"))
                            .append("&ab=").append(URLEncoder.encode(StringUtils.take(timestamp, 16), "UTF-8"));
                        HostActivity host = context;
                        String payload = sb.toString();
                        Background.executor.execute(new BackgroundWork(payload, host, resultView, reqField));
                    } else {
                        resultView.setText(EventUtils.translate("Für die Suche bitte Von, Nach und die Abfahrt mit Uhrzeit eintragen."));
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    String plan = (String) target;
                    HostActivity host = context;
                    String payload = (String) data;
                    boolean nonEmpty = plan.length() > 0;
                    // A non-empty plan key whose preference reads false is switched to true (a
                    // missing key reads true and skips this), the tag is kept as pendingTag and
                    // the screen is rendered again; otherwise the view carrying the tag is
                    // scrolled to.
                    if (nonEmpty && !host.getPrefs().getBoolean(plan, true)) {
                        host.getPrefs().edit().putBoolean(plan, true).apply();
                        host.pendingTag = payload;
                        TripLayouts.renderScreen(host, null);
                    } else {
                        ScrollView scrollView = (ScrollView) extra;
                        LinearLayout container = (LinearLayout) this.view;
                        View element = container.findViewWithTag(payload);
                        if (element != null) {
                            // Scrolls so the element sits 8 dp below the top, clamped at 0: with 8
                            // dp at 16 px and an element top of 10 px the target is max(0, -6) =
                            // 0. No view with the tag means no scroll.
                            scrollView.smoothScrollTo(0, Math.max(0, element.getTop() - TripLayouts.dpToPx(host, 8)));
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (encoding, JSON) without wrapping them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
