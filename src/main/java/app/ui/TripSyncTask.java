/*
 * Runs a trip's network steps and hands their results back through ctx.handler, with one class
 * covering four steps chosen by kind. A place search (kind 0) fetches matches and posts a kind-1
 * task, which clears the loading flag and fills the results list with clickable rows. A shared
 * sync (kind 2) merges and saves the shared plan and pushes the view-link copy, retrying on 409
 * conflicts, then posts a kind-3 task with both outcomes. Kind 3 takes the trip out of
 * SyncRegistry.running and applies the outcomes to the live trip in HolidayStore. It then saves
 * and redraws as needed, and schedules a retry when local edits raced the sync.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import core.Pair;
import collections.Lists2;
import runtime.BoolRef;
import runtime.Checks;
import text.StringUtils;

public final class TripSyncTask implements Runnable {
    // Selects the step: 0 place search, 1 search results, 2 shared sync, 3 apply sync results.
    public final int kind;
    /**
     * The seven slots are reused for each kind, so what a slot holds depends on which constructor
     * filled it. For example, payload is the query string in kind 0, the response pair in kind 1,
     * the owner SyncState in kind 2 and the trip copy in kind 3. Every read in run() casts to the
     * type that its kind's constructor stored.
     */
    public final Object payload;
    public final Object data;
    public final AppContext app;
    public final Object view;
    public final Object container;
    public final Object input;
    public final Object extra;

    /**
     * Built by the kind-0 step with the fetch result, so the loading flag and UI views travel
     * unchanged from the search request to the step that fills them.
     */
    public TripSyncTask(BoolRef loading, Pair response, TextView hint, AppContext ctx, LinearLayout results, EditText destField, LinkedHashMap inputs) {
        this.kind = 1;
        this.data = loading;
        this.payload = response;
        this.view = hint;
        this.app = ctx;
        this.container = results;
        this.input = destField;
        this.extra = inputs;
    }

    /**
     * Starts a place search; loading is the flag that the kind-1 step resets once the fetch has
     * finished.
     */
    public TripSyncTask(String query, AppContext ctx, BoolRef loading, TextView msg, LinearLayout results, EditText destField, LinkedHashMap inputs) {
        this.kind = 0;
        this.payload = query;
        this.app = ctx;
        this.data = loading;
        this.view = msg;
        this.container = results;
        this.input = destField;
        this.extra = inputs;
    }

    /**
     * Starts a shared sync. Either the local/localData pair or the remote/remoteData pair may be
     * null; that half is then skipped and reported as a null outcome. tripCopy is used later only
     * for its tripId.
     */
    public TripSyncTask(SyncState local, JSONObject localData, Context applicationContext, SyncState remote, JSONObject remoteData, AppContext ctx, Trip tripCopy) {
        this.kind = 2;
        this.payload = local;
        this.data = localData;
        this.view = applicationContext;
        this.container = remote;
        this.input = remoteData;
        this.app = ctx;
        this.extra = tripCopy;
    }

    /**
     * Built by the kind-2 step. resultBlock and remote are the SyncState objects that were synced,
     * localAtStart is the local plan JSON that was sent up, and each RequestOptions is null when
     * its half was skipped.
     */
    public TripSyncTask(AppContext ctx, Trip tripCopy, SyncState resultBlock, JSONObject localAtStart, RequestOptions upOutcome, SyncState remote, RequestOptions downOutcome) {
        this.kind = 3;
        this.app = ctx;
        this.payload = tripCopy;
        this.data = resultBlock;
        this.view = localAtStart;
        this.container = upOutcome;
        this.input = remote;
        this.extra = downOutcome;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    String query = (String) this.payload;
                    Pair result;
                    // Any exception from the parameter check or the fetch becomes status 0 with an
                    // empty body, which the kind-1 step reports as a failed search.
                    try {
                        ApiClient apiClient = ApiClient.INSTANCE;
                        Checks.requireParam(query, "query");
                        // The query is appended verbatim after "/ort?", so the caller must pass it
                        // already in query-string form.
                        result = ApiClient.fetch("GET", "/ort?".concat(query), null, null);
                    } catch (Exception e) {
                        Pair pair = new Pair(0, new JSONObject());
                        result = pair;
                    }
                    AppContext ctx = this.app;
                    Handler handler = ctx.handler;
                    // Hands the fetch result, together with the same flag and views, to the
                    // handler for the kind-1 step.
                    handler.post(new TripSyncTask((BoolRef) this.data, result, (TextView) this.view, ctx, (LinearLayout) this.container, (EditText) this.input, (LinkedHashMap) this.extra));
                    return;
                }
                case 1: {
                    BoolRef searching = (BoolRef) this.data;
                    Pair response = (Pair) this.payload;
                    TextView hint = (TextView) this.view;
                    AppContext app = this.app;
                    LinearLayout results = (LinearLayout) this.container;
                    EditText destField = (EditText) this.input;
                    LinkedHashMap inputs = (LinkedHashMap) this.extra;
                    // The flag is cleared before the status is checked, so it is reset on failure
                    // and on empty results too.
                    searching.value = false;
                    // Only status 200 counts as success; the status 0 that kind 0 produces for a
                    // failed fetch also ends here with the error hint.
                    if (((Number) response.first).intValue() != 200) {
                        hint.setText(EventUtils.translate("Die Suche geht gerade nicht. Bitte gleich noch einmal versuchen."));
                        return;
                    }
                    JSONObject body = (JSONObject) response.second;
                    JSONArray hits = body.optJSONArray("treffer");
                    // A missing "treffer" array is treated the same as an empty one.
                    if (hits == null || hits.length() == 0) {
                        hint.setText(EventUtils.translate("Nichts gefunden. Probiere den Namen zusammen mit dem Ort."));
                        return;
                    }
                    hint.setText(EventUtils.translate("Treffer aus OpenStreetMap (© OpenStreetMap-Mitwirkende, ODbL). Tippe auf einen, um Name und Adresse zu übernehmen."));
                    int length = hits.length();
                    for (int i2 = 0; i2 < length; i2++) {
                        JSONObject hit = hits.optJSONObject(i2);
                        // Entries that are not JSON objects are skipped, so fewer rows than
                        // hits.length() can be added.
                        if (hit != null) {
                            String name = hit.optString("name");
                            String address = hit.optString("adresse");
                            StringBuilder caption = new StringBuilder(6);
                            // The icon depends on the "unterkunft" flag, and the caption text
                            // falls back to the address when the name is blank. For example, name
                            // "" with address "Main St 1" gives the second icon followed by "Main
                            // St 1".
                            caption.append(hit.optBoolean("unterkunft") ? "🏨 " : "📍 ");
                            String text;
                            if (StringUtils.isBlank(name)) {
                                text = address;
                            } else {
                                text = name;
                            }
                            caption.append(text);
                            LinearLayout row = TripLayouts.column(app);
                            row.setPadding(TripLayouts.dp(app, 12), TripLayouts.dp(app, 8), TripLayouts.dp(app, 12), TripLayouts.dp(app, 8));
                            row.setBackground(TripLayouts.roundedBackground(app, app.palette().card, 12.0f, null));
                            row.setClickable(true);
                            row.addView(TripLayouts.label(app, caption.toString(), 14.0f, app.palette().text, true));
                            // The address is added as a second line only when the name supplied
                            // the caption, so it never appears twice. The line is capped at two
                            // lines and ends with an ellipsis when cut.
                            if (!StringUtils.isBlank(name)) {
                                Checks.requireNonNull(address);
                                if (!StringUtils.isBlank(address)) {
                                    TextView sub = TripLayouts.label(app, address, 12.0f, app.palette().muted, false);
                                    sub.setMaxLines(2);
                                    sub.setEllipsize(TextUtils.TruncateAt.END);
                                    row.addView(sub);
                                }
                            }
                            // The listener receives the raw name and address, so a row with a
                            // blank name leaves the destination field untouched when it is tapped.
                            row.setOnClickListener(new SearchResultClickListener(name, destField, address, inputs, results, hint));
                            results.addView(row, TripLayouts.layoutParams(app, 0, 0, 0, 6, 0, 0, 55));
                        }
                    }
                    return;
                }
                case 2: {
                    SyncState ownerBlock = (SyncState) this.payload;
                    JSONObject localInPlanRequest = (JSONObject) this.data;
                    Context appContext = (Context) this.view;
                    RequestOptions planOutcome;
                    // The plan half runs only when both the owner block and the local plan JSON
                    // are present; otherwise planOutcome stays null and kind 3 skips that half.
                    if (ownerBlock != null && localInPlanRequest != null) {
                        Checks.requireNonNull(appContext);
                        String sharedId = ownerBlock.id;
                        int attempt = 0;
                        // Fetch, merge and save the shared plan; a 409 conflict starts over with a fresh fetch.
                        while (true) {
                            // attempt grows only on a 409 from the save, so the loop makes at most
                            // four fetch-merge-save rounds before it reports the generic failure.
                            if (attempt >= 4) {
                                // Generic failures set the second flag. 403 and 404 set the first
                                // flag instead, which kind 3 treats as the share having ended.
                                planOutcome = new RequestOptions(null, 0, 0, false, true, 8);
                                break;
                            }
                            Pair fetched;
                            try {
                                ApiClient apiClient = ApiClient.INSTANCE;
                                fetched = ApiClient.request(appContext, "GET", "reise?id=" + sharedId, null);
                            } catch (Exception e) {
                                planOutcome = new RequestOptions(null, 0, 0, false, true, 8);
                                break;
                            }
                            int status = ((Number) fetched.first).intValue();
                            JSONObject response = (JSONObject) fetched.second;
                            // 403 or 404 on the fetch means the shared trip can no longer be
                            // reached, so the loop stops with the first-flag outcome and makes no
                            // further rounds.
                            if (status == 403 || status == 404) {
                                planOutcome = new RequestOptions(null, 0, 0, true, false, 16);
                                break;
                            }
                            if (status != 200) {
                                planOutcome = new RequestOptions(null, 0, 0, false, true, 8);
                                break;
                            }
                            JSONObject cloudTripObj = response.optJSONObject("reise");
                            if (cloudTripObj == null) {
                                planOutcome = new RequestOptions(null, 0, 0, false, true, 8);
                                break;
                            }
                            // Keeps the members count already stored when the response has no
                            // "mitglieder" value.
                            int serverMembers = response.optInt("mitglieder", ownerBlock.members);
                            // The stored base copy is the common ancestor for the three-way merge.
                            // Without one, the local plan serves as base, so local never differs
                            // from it and the cloud value wins for every scalar key.
                            JSONObject sharedTemplate = EventUtils.loadBackupEntry(appContext, sharedId);
                            if (sharedTemplate == null) {
                                sharedTemplate = localInPlanRequest;
                            }
                            JSONObject retrySnapshot = new JSONObject();
                            for (String key : (List<String>) Lists2.listOf(new String[]{"code", "city", "start", "end", "closed", "stops"})) {
                                Object value;
                                // For each key, a local value that differs from the base copy
                                // counts as a local edit and wins; otherwise the cloud value is
                                // taken. For example, base city "A", local "B" and cloud "C" give
                                // "B", while base "A", local "A" and cloud "C" give "C".
                                if (!EventUtils.equalsAsString(localInPlanRequest.opt(key), sharedTemplate.opt(key))) {
                                    value = localInPlanRequest.opt(key);
                                } else {
                                    value = cloudTripObj.opt(key);
                                }
                                // Values that are null or serialize to an empty string are left
                                // out of the snapshot.
                                if (value != null && EventUtils.toJson(value).length() > 0) {
                                    retrySnapshot.put(key, value);
                                }
                            }
                            // After this step "code" is always present: the local code, or the
                            // cloud code when the local one is blank.
                            if (!retrySnapshot.has("code")) {
                                String localCode = localInPlanRequest.optString("code");
                                if (StringUtils.isBlank(localCode)) {
                                    localCode = cloudTripObj.optString("code");
                                }
                                retrySnapshot.put("code", localCode);
                            }
                            // start and end are always written as strings, as empty strings when
                            // absent.
                            retrySnapshot.put("start", retrySnapshot.optString("start"));
                            retrySnapshot.put("end", retrySnapshot.optString("end"));
                            // Plan entries and items are each merged three-way from the base,
                            // local and cloud arrays; an empty merge result is left out rather
                            // than stored as an empty array.
                            JSONArray mergedPlan = EventUtils.mergeBackupEntries(sharedTemplate.optJSONArray("plan"), localInPlanRequest.optJSONArray("plan"),
                                    cloudTripObj.optJSONArray("plan"), new MergeKey(21));
                            if (mergedPlan.length() > 0) {
                                retrySnapshot.put("plan", mergedPlan);
                            }
                            JSONArray mergedItems = EventUtils.mergeBackupEntries(sharedTemplate.optJSONArray("items"), localInPlanRequest.optJSONArray("items"),
                                    cloudTripObj.optJSONArray("items"), new MergeKey(22));
                            if (mergedItems.length() > 0) {
                                retrySnapshot.put("items", mergedItems);
                            }
                            // When the merge reproduces the cloud trip exactly, nothing is saved,
                            // and the cloud copy with the fetched stand is reported as success.
                            if (EventUtils.equalsAsString(retrySnapshot, cloudTripObj)) {
                                planOutcome = new RequestOptions(cloudTripObj, response.optInt("stand"), serverMembers, false, false, 24);
                                break;
                            }
                            // The save sends the stand read in this round's fetch. An exception
                            // while building or sending the request breaks out of this block to
                            // the generic failure after it.
                            saveBlock: {
                                JSONObject saveBody;
                                try {
                                    ApiClient apiClient = ApiClient.INSTANCE;
                                    saveBody = new JSONObject().put("id", sharedId).put("stand", response.optInt("stand"))
                                            .put("reise", retrySnapshot);
                                } catch (Exception e) {
                                    break saveBlock;
                                }
                                Pair saved;
                                try {
                                    saved = ApiClient.request(appContext, "POST", "speichern", saveBody);
                                } catch (Exception e) {
                                    break saveBlock;
                                }
                                int upStatus = ((Number) saved.first).intValue();
                                JSONObject upResp = (JSONObject) saved.second;
                                if (upStatus == 200) {
                                    JSONObject savedTrip = upResp.optJSONObject("reise");
                                    // The trip echoed by the server is preferred; without one, the
                                    // snapshot just sent is reported as the saved state. The stand
                                    // and members come from the save response.
                                    JSONObject cloudSaved = savedTrip == null ? retrySnapshot : savedTrip;
                                    int answeredStand = upResp.optInt("stand");
                                    int answeredMembers = upResp.optInt("mitglieder", serverMembers);
                                    planOutcome = new RequestOptions(cloudSaved, answeredStand, answeredMembers, false, false, 24);
                                    break;
                                }
                                // A 409 starts a new round with a fresh fetch and merge. Any
                                // status other than 200, 403, 404 or 409 ends the loop with the
                                // generic failure.
                                if (upStatus != 403 && upStatus != 404) {
                                    if (upStatus != 409) {
                                        planOutcome = new RequestOptions(null, 0, 0, false, true, 8);
                                        break;
                                    }
                                    attempt++;
                                    continue;
                                }
                                planOutcome = new RequestOptions(null, 0, 0, true, false, 16);
                                break;
                            }
                            planOutcome = new RequestOptions(null, 0, 0, false, true, 8);
                            break;
                        }
                    } else {
                        planOutcome = null;
                    }
                    // The view-link half does not depend on the plan half and runs even when the
                    // plan half failed.
                    SyncState itemsBlock = (SyncState) this.container;
                    RequestOptions viewOutcome;
                    viewBlock: {
                        JSONObject localItemsRequest;
                        if (itemsBlock != null && (localItemsRequest = (JSONObject) this.input) != null) {
                            Checks.requireNonNull(appContext);
                            int stand = itemsBlock.stand;
                            // Makes up to three posts. After each 409, stand takes the server's
                            // value, or keeps the old one if the response has none, and the post
                            // is tried again.
                            for (int attempt2 = 0; attempt2 < 3; attempt2++) {
                                String linkId = itemsBlock.id;
                                // If the stored base copy already equals the local JSON, the post
                                // is skipped and success is reported with the current stand.
                                if (EventUtils.equalsAsString(EventUtils.loadBackupEntry(appContext, linkId), localItemsRequest)) {
                                    viewOutcome = new RequestOptions(null, stand, 1, false, false, 24);
                                    break viewBlock;
                                }
                                Pair posted;
                                try {
                                    ApiClient apiClient = ApiClient.INSTANCE;
                                    posted = ApiClient.request(appContext, "POST", "speichern",
                                            new JSONObject().put("id", linkId).put("stand", stand).put("reise", localItemsRequest));
                                } catch (Exception e) {
                                    viewOutcome = new RequestOptions(null, 0, 0, false, true, 8);
                                    break viewBlock;
                                }
                                int postStatus = ((Number) posted.first).intValue();
                                JSONObject postResp = (JSONObject) posted.second;
                                if (postStatus == 200) {
                                    // The base copy is updated only after a 200, which lets the
                                    // check above skip an unchanged upload on the next sync.
                                    EventUtils.saveSharedJson(appContext, linkId, localItemsRequest);
                                    int answeredStand = postResp.optInt("stand");
                                    viewOutcome = new RequestOptions(null, answeredStand, 1, false, false, 24);
                                    break viewBlock;
                                }
                                // 403 and 404 give the first-flag outcome; any other status except
                                // 409 gives the generic failure.
                                if (postStatus != 409) {
                                    viewOutcome = postStatus != 403 && postStatus != 404 ? new RequestOptions(null, 0, 0, false, true, 8)
                                            : new RequestOptions(null, 0, 0, true, false, 16);
                                    break viewBlock;
                                }
                                stand = postResp.optInt("stand", stand);
                            }
                            // Reached only after three 409 responses in a row.
                            viewOutcome = new RequestOptions(null, 0, 0, false, true, 8);
                        } else {
                            viewOutcome = null;
                        }
                    }
                    AppContext ctx = this.app;
                    Handler handler = ctx.handler;
                    Trip tripCopy = (Trip) this.extra;
                    // Both outcomes go back to the handler in one task, so kind 3 applies them in
                    // a single pass together with the local plan JSON that was sent.
                    handler.post(new TripSyncTask(ctx, tripCopy, ownerBlock, localInPlanRequest, planOutcome, itemsBlock, viewOutcome));
                    return;
                }
                // Every kind other than 0 to 2 lands here; this is the kind-3 step that applies
                // the sync outcomes.
                default: {
                    AppContext ctx = this.app;
                    Trip tripCopy = (Trip) this.payload;
                    SyncState upSharedBlock = (SyncState) this.data;
                    JSONObject upLocalBefore = (JSONObject) this.view;
                    RequestOptions upOutcome = (RequestOptions) this.container;
                    SyncState downSharedBlock = (SyncState) this.input;
                    RequestOptions downOutcome = (RequestOptions) this.extra;
                    String tripId = tripCopy.tripId;
                    // The trip id leaves the running set before anything else, even when the trip
                    // no longer exists in the store.
                    SyncRegistry.running.remove(tripId);
                    HolidayStore store = HolidayStore.INSTANCE;
                    // Outcomes are applied to the live trip looked up by id, not to the copy the
                    // sync worked from.
                    Trip trip = store.find(tripId);
                    if (trip != null) {
                        boolean planChanged = false;
                        boolean linkChanged = false;
                        if (upSharedBlock != null && upOutcome != null) {
                            SyncState current = trip.shared;
                            // Outcomes are applied only when the trip still points at the same
                            // shared id that was synced, so a link replaced or removed in the
                            // meantime is left alone.
                            if (Checks.areEqual(current != null ? current.id : null, upSharedBlock.id)) {
                                SyncState shared = trip.shared;
                                Checks.requireNonNull(shared);
                                // First flag, from a 403 or 404 during the sync: the shared link
                                // is dropped locally, but the trip itself is kept.
                                if (upOutcome.flagA) {
                                    trip.shared = null;
                                    String sharedId = upSharedBlock.id;
                                    Checks.requireParam(ctx, "ctx");
                                    // Drop the stored base copy of this shared trip.
                                    synchronized (EventUtils.FILE_LOCK) {
                                        JSONObject backups;
                                        try {
                                            File dir = ctx.getNoBackupFilesDir();
                                            // A missing or unreadable file starts from an empty
                                            // object.
                                            String content = EventUtils.readFile(new File(dir, "teilen-basis.json"));
                                            backups = new JSONObject(content);
                                        } catch (Exception e) {
                                            backups = new JSONObject();
                                        }
                                        backups.remove(sharedId);
                                        File dir = ctx.getNoBackupFilesDir();
                                        File file = new File(dir, "teilen-basis.json");
                                        String serialized = backups.toString();
                                        Checks.requireValue(serialized, "toString(...)");
                                        EventUtils.writeFile(file, serialized);
                                    }
                                    // ended.add returns true only the first time for an id, so the
                                    // toast appears once for each ended share.
                                    if (SyncRegistry.ended.add(upSharedBlock.id)) {
                                        EventUtils.showToast(ctx, EventUtils.translate("Gemeinsames Planen für diese Reise ist beendet. Deine Kopie bleibt erhalten."));
                                    }
                                    linkChanged = true;
                                    planChanged = true;
                                } else if (upOutcome.json != null) {
                                    // The cloud result is applied only if the local plan has not
                                    // changed since the sync read it. Otherwise the trip is queued
                                    // in SyncRegistry.retry and a new sync is scheduled below.
                                    if (upLocalBefore == null || EventUtils.equalsAsString(EventUtils.toPlanJson(trip, shared.owner), upLocalBefore)) {
                                        boolean contentChanged = false;
                                        JSONObject planBefore = EventUtils.toPlanJson(trip, shared.owner);
                                        if (!EventUtils.equalsAsString(planBefore, upOutcome.json)) {
                                            // updated is set only when the merge actually changed
                                            // the plan JSON. contentChanged is set whenever the
                                            // cloud copy differed from the local plan before the
                                            // merge.
                                            EventUtils.mergeFromJson(trip, upOutcome.json, !shared.owner);
                                            if (!EventUtils.equalsAsString(planBefore, EventUtils.toPlanJson(trip, shared.owner))) {
                                                trip.updated = System.currentTimeMillis();
                                            }
                                            contentChanged = true;
                                        }
                                        // The cloud JSON becomes the new base copy for the next
                                        // three-way merge.
                                        EventUtils.saveSharedJson(ctx, upSharedBlock.id, upOutcome.json);
                                        // A change in members counts as a content change, so the
                                        // screen is redrawn; a change in stand alone only marks
                                        // the link for saving.
                                        if (shared.stand != upOutcome.x || shared.members != upOutcome.y) {
                                            if (shared.members != upOutcome.y) {
                                                contentChanged = true;
                                            }
                                            shared.stand = upOutcome.x;
                                            shared.members = upOutcome.y;
                                        }
                                        planChanged = contentChanged;
                                        // linkChanged is always set on this path, so the store is
                                        // saved after every successful plan sync.
                                        linkChanged = true;
                                    } else {
                                        SyncRegistry.retry.add(tripId);
                                    }
                                }
                            }
                        }
                        // Follows the same pattern as the plan half. The first flag drops the view
                        // link and its base copy, success updates only the stand, and a generic
                        // failure with the second flag changes nothing.
                        if (downSharedBlock != null && downOutcome != null) {
                            SyncState link = trip.viewLink;
                            if (Checks.areEqual(link != null ? link.id : null, downSharedBlock.id)) {
                                if (downOutcome.flagA) {
                                    trip.viewLink = null;
                                    String linkId = downSharedBlock.id;
                                    Checks.requireParam(ctx, "ctx");
                                    // Drop the stored base copy of this view link.
                                    synchronized (EventUtils.FILE_LOCK) {
                                        JSONObject backups;
                                        try {
                                            File dir = ctx.getNoBackupFilesDir();
                                            String content = EventUtils.readFile(new File(dir, "teilen-basis.json"));
                                            backups = new JSONObject(content);
                                        } catch (Exception e) {
                                            backups = new JSONObject();
                                        }
                                        backups.remove(linkId);
                                        File dir = ctx.getNoBackupFilesDir();
                                        File file = new File(dir, "teilen-basis.json");
                                        String serialized = backups.toString();
                                        Checks.requireValue(serialized, "toString(...)");
                                        EventUtils.writeFile(file, serialized);
                                        planChanged = true;
                                    }
                                    linkChanged = true;
                                } else if (!downOutcome.flagB) {
                                    SyncState viewLink = trip.viewLink;
                                    Checks.requireNonNull(viewLink);
                                    if (viewLink.stand != downOutcome.x) {
                                        SyncState target = trip.viewLink;
                                        Checks.requireNonNull(target);
                                        target.stand = downOutcome.x;
                                        linkChanged = true;
                                    }
                                }
                            }
                        }
                        // Saving and redrawing happen once at the end, whichever half changed
                        // something, and the redraw happens only while the trips tab is showing.
                        if (linkChanged) {
                            store.saveAll(ctx);
                        }
                        if (planChanged && ctx.currentTab == Tab.TRIPS) {
                            TripLayouts.renderScreen(ctx, null);
                        }
                    }
                    // Runs even when the trip was deleted. Removing the entry consumes it, so each
                    // queued retry is scheduled once, 1500 ms later.
                    if (SyncRegistry.retry.remove(tripId)) {
                        ctx.handler.postDelayed(new TripRunnable(ctx, tripId, 3), 1500L);
                    }
                    return;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Lets any Throwable leave run(), which cannot declare checked exceptions, without wrapping
     * it. T is erased, so the cast does nothing at run time and the original exception is thrown
     * as is; the return type only makes "throw rethrow(...)" compile.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
