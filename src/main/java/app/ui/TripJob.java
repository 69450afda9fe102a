/*
 * Carries out one of many small jobs, chosen by kind, with host, extra and payload holding
 * kind-specific objects that each branch casts back to the types it expects. Several branches do
 * blocking work (reading a picked file, signing in, fetching a trip, geocoding, resolving a time
 * zone) and end by posting a follow-up Runnable to MainActivity's handler. Others update views
 * directly or hand a result to a callback or a surface view queue. The two convenience
 * constructors fix kinds 14 and 13. Callers of the generic constructors must pass objects that
 * match the casts of that kind, or run() throws a ClassCastException.
 */
package app.ui;

import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TripJob implements Runnable {

    /**
     * Chooses the branch in run(). Values 0 to 14 have their own case, and every other value, such
     * as the 15 sent by TripRequestTask, runs the trip-join default branch.
     */
    public final int kind;
    /**
     * The meaning of host, extra and payload depends on kind. For example, kind 13 expects a
     * Context in extra and a trip id String in payload, while kind 0 expects a MainActivity host,
     * a Uri in extra and a Trip in payload.
     */
    public final Object payload;
    public final Object extra;
    public final Object host;

    /**
     * Builds a kind 14 job that imports a shared trip file. The Context is stored in payload and
     * the Uri in extra, which is the order case 14 reads them in.
     */
    public TripJob(Context context, Uri uri, MainActivity host) {
        this.kind = 14;
        this.payload = context;
        this.extra = uri;
        this.host = host;
    }

    /**
     * Builds a kind 13 job. The Context is stored in extra and the trip id in payload, which is
     * what case 13 casts.
     */
    public TripJob(Context context, String tripId, MainActivity host) {
        this.kind = 13;
        this.extra = context;
        this.payload = tripId;
        this.host = host;
    }

    /**
     * Generic form with an untyped host, used by kinds whose host is not an activity, such as a
     * Geocoder, a Context or a list of holders.
     */
    public TripJob(Object host, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Same fields as the other generic constructor in a different parameter order, but the host
     * must be a MainActivity.
     */
    public TripJob(Object extra, MainActivity host, Object payload, int kind) {
        this.kind = kind;
        this.extra = extra;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Everything runs inside one try so that checked exceptions from JSON or I/O calls can
        // leave run() through rethrow without being wrapped.
        try {
            switch (this.kind) {
                // Reads the picked content into memory under size limits, then posts
                // BackgroundWork kind 1 with the bytes, the Trip from payload and a file name.
                case 0: {
                    MainActivity host = (MainActivity) this.host;
                    Uri uri = (Uri) this.extra;
                    byte[] data = null;
                    try {
                        InputStream in = host.getContentResolver().openInputStream(uri);
                        if (in != null) {
                            byte[] bytes;
                            try {
                                bytes = GeocoderCompat.readBytes(in);
                                // Content over 15 MiB is always dropped, and content between 5 and
                                // 15 MiB is kept only when WebResponses.isImage accepts it. For
                                // example, an 8 MiB non-image gives null, an 8 MiB image is kept,
                                // and a 3 MiB file of any type is kept.
                                if (bytes.length <= 15 * 1024 * 1024) {
                                    if (bytes.length > 5 * 1024 * 1024 && !WebResponses.isImage(bytes)) {
                                        bytes = null;
                                    }
                                } else {
                                    bytes = null;
                                }
                            } catch (Throwable th) {
                                // On a read failure the Throwable is passed along with the stream
                                // and rethrown. The outer catch then swallows it, so data stays
                                // null.
                                a.d_2.c(in, th);
                                throw th;
                            }
                            a.d_2.c(in, null);
                            data = bytes;
                        }
                    } catch (Exception ignored) {
                    }
                    // The name stays empty when the Uri has no last path segment or reading it
                    // throws.
                    String name = "";
                    try {
                        String segment = uri.getLastPathSegment();
                        if (segment != null) {
                            name = segment;
                        }
                    } catch (Exception ignored) {
                    }
                    // data is null if the content could not be opened, failed to read or broke a
                    // size limit, so the posted job must accept a null array.
                    host.handler.post(new BackgroundWork(data, host, (Trip) this.payload, name, 1));
                    return;
                }
                case 1: {
                    // The stored call runs only while the host's flag a is true, with the two
                    // halves of the payload pair as its arguments.
                    if (((m.j_2) this.host).a) {
                        a.b_2 pair = (a.b_2) this.payload;
                        Object first = pair.a;
                        Object second = pair.b;
                        ((l.p_2) this.extra).c(first, second);
                    }
                    return;
                }
                case 2: {
                    Context context = (Context) this.host;
                    AppWidgetManager appWidgetManager = (AppWidgetManager) this.extra;
                    int[] widgetIds = (int[]) this.payload;
                    // Any failure while refreshing the widgets is swallowed, so this job never
                    // throws to its caller.
                    try {
                        Context applicationContext = context.getApplicationContext();
                        m.g_2.d(applicationContext, "getApplicationContext(...)");
                        EventUtils.updateEventWidget(applicationContext, appWidgetManager, widgetIds);
                    } catch (Throwable ignored) {
                    }
                    return;
                }
                // Prepares the bitmap for a calendar cell. Only cells whose dateKey is still in
                // visibleKeys get a bitmap. A cached bitmap is taken out of the cache so it serves
                // one request, and otherwise a new one is created. The result, possibly null, is
                // always queued to the surface view.
                case 3: {
                    LookupTables tables = (LookupTables) this.host;
                    Set set = tables.visibleKeys;
                    DayCell cell = (DayCell) this.extra;
                    Bitmap bitmap = null;
                    if (set.contains(cell.dateKey)) {
                        int key = cell.dateKey;
                        // The removal is done while holding the cache's own monitor, matching any
                        // other code that locks the same map.
                        synchronized (tables.bitmapCache) {
                            bitmap = (Bitmap) tables.bitmapCache.remove(Integer.valueOf(key));
                        }
                        if (bitmap == null) {
                            bitmap = tables.createBitmap(cell.year, cell.day, cell.month);
                            if (bitmap == null) {
                                // A failed creation marks the cell dirty, and a null bitmap is
                                // still queued below.
                                cell.dirty = true;
                            }
                        }
                    }
                    tables.surfaceView.queueEvent(new BitmapApplyRunnable(cell, bitmap, (CellListener) this.payload, tables));
                    return;
                }
                case 4: {
                    Geocoder geocoder = (Geocoder) this.host;
                    Location location = (Location) this.extra;
                    Address address = null;
                    try {
                        // Asks for at most one result. The callback receives null when the
                        // geocoder throws or returns no list.
                        List<Address> fromLocation = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (fromLocation != null) {
                            address = (Address) b.i_2.H(fromLocation);
                        }
                    } catch (Exception ignored) {
                    }
                    ((GeocodeCallback) this.payload).onResult(address);
                    return;
                }
                // Delivers a loaded bitmap to every holder whose ImageView is still reachable and
                // still tagged for this tag. A null bitmap makes the holder's callback run
                // instead.
                case 5: {
                    ArrayList holders = (ArrayList) this.host;
                    String tag = (String) this.extra;
                    Bitmap bmp = (Bitmap) this.payload;
                    Iterator iterator = holders.iterator();
                    m.g_2.d(iterator, "iterator(...)");
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        m.g_2.d(next, "next(...)");
                        ImageViewHolder imageViewHolder = (ImageViewHolder) next;
                        ImageView view = (ImageView) imageViewHolder.imageRef.get();
                        // A holder whose view reference returns null, or whose view now carries a
                        // different tag, is skipped, so an image never lands in a view that was
                        // reused for another request.
                        if (view != null && m.g_2.a(view.getTag(), tag)) {
                            WeakHashMap pendingViews = ImageLoader.pendingViews;
                            synchronized (pendingViews) {
                                // The pending entry is removed only if it still maps to this tag.
                                // This keeps a newer request made for the same view.
                                if (m.g_2.a(pendingViews.get(view), tag)) {
                                    pendingViews.remove(view);
                                }
                            }
                            if (bmp != null) {
                                view.setImageBitmap(bmp);
                            } else {
                                imageViewHolder.callback.b();
                            }
                        }
                    }
                    return;
                }
                // Completes a sign-in from a returned code. It checks the saved login state,
                // exchanges the code for a token, stores the token and posts a MessageTask of kind
                // 1 that carries the error text, or null on success.
                case 6: {
                    MainActivity activity = (MainActivity) this.host;
                    m.g_2.e(activity, "ctx");
                    String code = (String) this.extra;
                    JSONObject auth = ApiClient.loadAuth(activity);
                    String state = (String) this.payload;
                    String error = null;
                    // Fails when no state came back, when the state differs from the saved
                    // loginState, or when the current time is past loginBis. For example, a
                    // callback arriving after the loginBis time always gets the expired message.
                    if (state == null || !state.equals(auth.optString("loginState")) || System.currentTimeMillis() > auth.optLong("loginBis")) {
                        error = EventUtils.translate("Anmeldung abgelaufen, bitte noch einmal.");
                    } else {
                        String verifier = auth.optString("loginVerifier");
                        // The one-time login values are cleared and saved before the request. A
                        // repeated callback with the same state therefore fails the check above.
                        auth.remove("loginState");
                        auth.remove("loginBis");
                        auth.remove("loginVerifier");
                        ApiClient.INSTANCE.saveAuth(activity, auth);
                        try {
                            JSONObject device = new JSONObject().put("name", ApiClient.deviceName()).put("system", "Android");
                            JSONObject body = new JSONObject().put("code", code).put("geraet", device);
                            m.g_2.b(verifier);
                            if (!u.i_2.G(verifier)) {
                                body.put("verifier", verifier);
                            }
                            a.b_2 response = ApiClient.rawRequest("POST", "/app-token", null, body);
                            int status = ((Number) response.a).intValue();
                            JSONObject result = (JSONObject) response.b;
                            boolean signedIn = false;
                            if (status == 200) {
                                String token = result.optString("token");
                                m.g_2.d(token, "optString(...)");
                                if (!u.i_2.G(token)) {
                                    // On a 200 reply with a usable token, the token is stored, the
                                    // basis entry is removed and both are saved together.
                                    auth.put("token", result.getString("token")).remove("basis");
                                    ApiClient.INSTANCE.saveAuth(activity, auth);
                                    signedIn = true;
                                }
                            }
                            // Any other status, or a 200 reply without a token, reports the
                            // server's fehler text, or a generic failure message when that text is
                            // empty.
                            if (!signedIn) {
                                error = result.optString("fehler");
                                if (u.i_2.G(error)) {
                                    error = EventUtils.translate("Anmeldung hat nicht geklappt.");
                                }
                            }
                        } catch (Exception ignored) {
                            // A network or JSON exception during the exchange reports that the
                            // server could not be reached.
                            error = EventUtils.translate("Keine Verbindung zum Server.");
                        }
                    }
                    // Only a run that ends without an error text marks the activity as signed in.
                    if (error == null) {
                        ApiClient.INSTANCE.setSignedIn(activity, true);
                    }
                    activity.handler.post(new MessageTask(activity, error, 1));
                    return;
                }
                case 7: {
                    // Loads flight data, builds its index and loads the app and holiday stores,
                    // all before posting. The BackgroundWork kind 7 that follows therefore sees
                    // stores that are already loaded, along with the saved Bundle.
                    Context context = (Context) this.extra;
                    m.g_2.b(context);
                    FlightData flightData = FlightStore.load(context);
                    FlightDataHolder index = EventUtils.buildIndex(flightData);
                    AppDataStore appDataStore = AppDataStore.INSTANCE;
                    appDataStore.load(context);
                    HolidayStore.INSTANCE.load(context);
                    MainActivity activity = (MainActivity) this.host;
                    activity.handler.post(new BackgroundWork(activity, flightData, (Bundle) this.payload, index, 7));
                    return;
                }
                // Shows a train search result in the TextView. von and nach are positions in the
                // halte array for the departure and arrival stops.
                case 8: {
                    a.b_2 response = (a.b_2) this.host;
                    JSONObject result = (JSONObject) response.b;
                    int status = ((Number) response.a).intValue();
                    TextView textView = (TextView) this.extra;
                    if (status != 200) {
                        textView.setText(EventUtils.translate("Die Suche geht gerade nicht. Bitte gleich noch einmal versuchen."));
                    } else if (!result.optBoolean("gefunden")) {
                        textView.setText(EventUtils.translate("Kein passender Zug gefunden. Stimmen Bahnhöfe und Abfahrtszeit?"));
                    } else {
                        // If the stop array or either stop is missing, the TextView keeps its old
                        // text.
                        JSONArray stops = result.optJSONArray("halte");
                        if (stops != null) {
                            JSONObject from = stops.optJSONObject(result.optInt("von"));
                            if (from != null) {
                                JSONObject to = stops.optJSONObject(result.optInt("nach"));
                                if (to != null) {
                                    EditText trainField = (EditText) this.payload;
                                    Editable text = trainField.getText();
                                    m.g_2.d(text, "getText(...)");
                                    // The train field is filled from the zug field only when it is
                                    // still empty, so text the user typed is never overwritten.
                                    if (u.i_2.G(text)) {
                                        String train = result.optString("zug");
                                        m.g_2.d(train, "optString(...)");
                                        trainField.setText(u.i_2.R(train, 30));
                                    }
                                    textView.setText(EventUtils.translate("Gefunden: {0}, {1} ab {2}, {3} an {4}. Bitte mit dem Ticket vergleichen.",
                                            result.optString("zug"), from.optString("name"), from.optString("abPlan"),
                                            to.optString("name"), to.optString("anPlan")));
                                }
                            }
                        }
                    }
                    return;
                }
                case 9: {
                    LinearLayout panel = (LinearLayout) this.extra;
                    MainActivity activity = (MainActivity) this.host;
                    TripLayouts.fillDetailPanel(panel, (LookupTables) this.payload, activity);
                    return;
                }
                case 10: {
                    Geocoder geocoder = (Geocoder) this.host;
                    String query = (String) this.extra;
                    Address address = null;
                    try {
                        // Forward lookup of the query text, with at most one result. As in case 4,
                        // the callback always runs and receives null on any failure.
                        List<Address> fromLocationName = geocoder.getFromLocationName(query, 1);
                        if (fromLocationName != null) {
                            address = (Address) b.i_2.H(fromLocationName);
                        }
                    } catch (Exception ignored) {
                    }
                    ((GeocodeCallback) this.payload).onResult(address);
                    return;
                }
                // Works out a time zone for a country code, falling back to a lookup by
                // coordinates, and stores it in holder.b. Before that it refreshes a shared clock
                // offset over NTP when the offset is stale.
                case 11: {
                    m.n_2 holder = (m.n_2) this.host;
                    String countryCode = (String) this.extra;
                    double[] point = (double[]) this.payload;
                    // Refresh the clock offset from an NTP server at most every six hours
                    if (EventUtils.cachedTimestamp == null || System.currentTimeMillis() - EventUtils.cachedLongValue >= 21600000L) {
                        try {
                            DatagramSocket socket = new DatagramSocket();
                            try {
                                // A reply that takes more than 3 s makes receive throw. The catch
                                // below swallows it and leaves the cached offset as it was.
                                socket.setSoTimeout(3000);
                                InetAddress server = InetAddress.getByName("time.cloudflare.com");
                                byte[] request = new byte[48];
                                // NTP header: version 3, client mode
                                request[0] = 27;
                                long sentAt = System.currentTimeMillis();
                                socket.send(new DatagramPacket(request, 48, server, 123));
                                DatagramPacket packet = new DatagramPacket(new byte[48], 48);
                                socket.receive(packet);
                                long receivedAt = System.currentTimeMillis();
                                byte[] data = packet.getData();
                                // Transmit timestamp: seconds and fraction since 1900
                                long seconds = 0L;
                                for (int i = 0; i < 4; i++) {
                                    seconds = seconds << 8 | data[40 + i] & 0xffL;
                                }
                                long fraction = 0L;
                                for (int i = 4; i < 8; i++) {
                                    fraction = fraction << 8 | data[40 + i] & 0xffL;
                                }
                                // Turns the 32.32 fixed-point timestamp into Unix milliseconds.
                                // The fraction over 2^32 gives the sub-second part, and the
                                // seconds between 1900 and 1970 are subtracted. For example, a
                                // fraction of 2147483648 adds 500 ms.
                                long serverMillis = (fraction * 1000L) / 4294967296L + (seconds - 2208988800L) * 1000L;
                                // A reply with zero seconds gives a negative value and is ignored.
                                if (serverMillis > 0L) {
                                    // The offset is server time plus half the round trip minus the
                                    // local receive time. For example, server 1000, sent 900 and
                                    // received 1100 gives 1000 + 100 - 1100 = 0. The receive time
                                    // is stored as the moment of the last refresh.
                                    EventUtils.cachedTimestamp = serverMillis + (receivedAt - sentAt) / 2 - receivedAt;
                                    EventUtils.cachedLongValue = receivedAt;
                                }
                            } catch (Throwable th) {
                                a.d_2.c(socket, th);
                                throw th;
                            }
                            a.d_2.c(socket, null);
                        } catch (Exception ignored) {
                        }
                    }
                    Object zone;
                    try {
                        zone = EventUtils.timeZoneForCountry(countryCode);
                    } catch (Exception e) {
                        zone = null;
                    }
                    // The network lookup runs only when the country code gives no zone or the
                    // lookup throws.
                    if (zone == null) {
                        double latitude = point[0];
                        double longitude = point[1];
                        Locale locale = Locale.ROOT;
                        // Locale.ROOT keeps a dot as the decimal separator whatever the device
                        // locale, so the query stays valid.
                        String query = "[out:json][timeout:10];is_in("
                                + String.format(locale, "%.5f", latitude) + ","
                                + String.format(locale, "%.5f", longitude)
                                + ")->.a;area.a[\"timezone\"];out tags;";
                        String found = null;
                        // Endpoints are tried in order. An exception or a reply without elements
                        // moves on to the next one, and the first parsed elements array ends the
                        // loop even if no zone was found in it.
                        for (String url : (ArrayList<String>) EventUtils.getOverpassUrls(latitude, longitude)) {
                            try {
                                JSONArray elements = new JSONObject(EventUtils.postForm(url, query, new ArrayList<>())).optJSONArray("elements");
                                if (elements == null) {
                                    continue;
                                }
                                int length = elements.length();
                                int bestLevel = -1;
                                String bestZone = null;
                                for (int i = 0; i < length; i++) {
                                    JSONObject tags = elements.getJSONObject(i).optJSONObject("tags");
                                    if (tags != null) {
                                        String zoneId = tags.optString("timezone");
                                        m.g_2.b(zoneId);
                                        // An ID is accepted only if TimeZone returns an ID equal
                                        // to it. Unknown IDs come back as a different zone and are
                                        // rejected.
                                        if (!u.i_2.G(zoneId) && m.g_2.a(TimeZone.getTimeZone(zoneId).getID(), zoneId)) {
                                            Integer level = u.p_2.v(tags.optString("admin_level"));
                                            int adminLevel = level != null ? level : 0;
                                            // Prefer the most specific administrative area
                                            if (adminLevel > bestLevel) {
                                                bestLevel = adminLevel;
                                                bestZone = zoneId;
                                            }
                                        }
                                    }
                                }
                                found = bestZone;
                            } catch (Exception e) {
                                continue;
                            }
                            break;
                        }
                        zone = found;
                    }
                    // holder.b is set even when nothing was found, in which case it is null.
                    holder.b = zone;
                    return;
                }
                case 12: {
                    // When the flag is false, a toast says sharing is not possible and no intent
                    // is built.
                    boolean canShare = ((m.j_2) this.extra).a;
                    MainActivity activity = (MainActivity) this.host;
                    if (!canShare) {
                        EventUtils.showToast(activity, EventUtils.translate("Teilen ist hier nicht möglich"));
                        return;
                    }
                    // The timestamp query makes each share Uri unique.
                    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".teilen/liste.png?t=" + System.currentTimeMillis());
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION. It is set on both the send intent
                    // and the chooser, together with ClipData, so the receiving app can read the
                    // image.
                    Intent intent = new Intent("android.intent.action.SEND").setType("image/png").putExtra("android.intent.extra.STREAM", uri).putExtra("android.intent.extra.TEXT", (String) this.payload + " · travelplanner.example").addFlags(1);
                    m.g_2.d(intent, "addFlags(...)");
                    intent.setClipData(ClipData.newRawUri("", uri));
                    try {
                        activity.startActivity(Intent.createChooser(intent, EventUtils.translate("🗺️ Weltkarte teilen")).addFlags(1));
                        return;
                    } catch (Exception ignored) {
                        EventUtils.showToast(activity, EventUtils.translate("Teilen ist hier nicht möglich"));
                        return;
                    }
                }
                case 13: {
                    a.b_2 response;
                    Context context = (Context) this.extra;
                    String tripId = (String) this.payload;
                    try {
                        m.g_2.b(context);
                        // Fetches the trip without a key, and the id is appended as given.
                        // ResponseTask kind 1 receives the response, or a response with status 0
                        // and an empty body on failure.
                        response = ApiClient.request(context, "GET", "reise?id=".concat(tripId), null);
                    } catch (Exception ignored) {
                        JSONObject emptyBody = new JSONObject();
                        response = new a.b_2(0, emptyBody);
                    }
                    MainActivity activity = (MainActivity) this.host;
                    activity.handler.post(new ResponseTask(response, activity, 1));
                    return;
                }
                // Imports a shared trip file. Files over 512 KiB, unreadable files, invalid JSON,
                // or JSON whose laf field is not laf-reise all lead to posting TaskRunnable kind 7
                // with a null trip.
                case 14: {
                    Context context = (Context) this.payload;
                    m.g_2.b(context);
                    Uri uri = (Uri) this.extra;
                    String content = null;
                    try {
                        InputStream in = context.getContentResolver().openInputStream(uri);
                        if (in != null) {
                            String text;
                            try {
                                byte[] bytes = a.d_2.n(in);
                                if (bytes.length > 512 * 1024) {
                                    text = null;
                                } else {
                                    text = new String(bytes, u.a_2.a);
                                }
                            } catch (Throwable th) {
                                a.d_2.c(in, th);
                                throw th;
                            }
                            a.d_2.c(in, null);
                            content = text;
                        }
                    } catch (Exception ignored) {
                    }
                    JSONObject trip = null;
                    if (content != null) {
                        try {
                            JSONObject object = new JSONObject(content);
                            if (m.g_2.a(object.optString("laf"), "laf-reise")) {
                                trip = object.optJSONObject("reise");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    MainActivity activity = (MainActivity) this.host;
                    activity.handler.post(new TaskRunnable(trip, activity, 7));
                    return;
                }
                // Handles the reply to a join request. On failure it shows the server's fehler
                // text or a generic connection message. On success it stores the trip locally as a
                // shared trip and opens it.
                default: {
                    a.b_2 response = (a.b_2) this.extra;
                    MainActivity activity = (MainActivity) this.host;
                    String tripId = (String) this.payload;
                    JSONObject result = (JSONObject) response.b;
                    JSONObject tripJson = result.optJSONObject("reise");
                    if (((Number) response.a).intValue() != 200 || tripJson == null) {
                        String error = result.optString("fehler");
                        EventUtils.showToast(activity, u.i_2.G(error) ? EventUtils.translate("Keine Verbindung zum Server.") : error);
                        return;
                    }
                    HolidayStore store = HolidayStore.INSTANCE;
                    // The copy is parsed from text, so giving it a new local id leaves tripJson
                    // untouched. tripJson is stored unchanged as the shared base below.
                    JSONObject copy = new JSONObject(tripJson.toString()).put("id", HolidayStore.newId());
                    m.g_2.d(copy, "put(...)");
                    Trip trip = HolidayStore.parseTrip(copy);
                    if (trip != null) {
                        trip.updatedAt = System.currentTimeMillis();
                        // Records the shared trip id, the stand value and the member count, which
                        // defaults to 2 when the reply has none.
                        trip.sharing = new ShareInfo(tripId, result.optInt("stand"), "", false, true, result.optInt("mitglieder", 2));
                        m.g_2.e(activity, "ctx");
                        // EventUtils.lock covers the whole read-modify-write of the shared base
                        // file. A missing or unparsable file starts from an empty object.
                        synchronized (EventUtils.lock) {
                            JSONObject sharedBase;
                            try {
                                sharedBase = new JSONObject(EventUtils.readFileText(new File(activity.getNoBackupFilesDir(), "teilen-basis.json")));
                            } catch (Exception e) {
                                sharedBase = new JSONObject();
                            }
                            sharedBase.put(tripId, tripJson);
                            File file = new File(activity.getNoBackupFilesDir(), "teilen-basis.json");
                            String json = sharedBase.toString();
                            m.g_2.d(json, "toString(...)");
                            EventUtils.writeTextFile(file, json);
                        }
                        store.addTrip(activity, trip);
                        // A pending update is cancelled before the screen state changes to the
                        // Trips tab with the new trip selected, and only then is the screen
                        // rendered.
                        TripLayouts.cancelPendingUpdate(activity);
                        activity.openDetail = null;
                        activity.currentTab = Tab.TRIPS;
                        activity.showFinished = trip.isFinished();
                        activity.selectedTripId = trip.tripId;
                        TripLayouts.renderScreen(activity, null);
                        EventUtils.showToast(activity, EventUtils.translate("Du planst jetzt mit"));
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Because the cast to T is erased, any Throwable, checked ones included, is thrown as it is.
     * The RuntimeException return type only lets callers write throw rethrow(...), and the method
     * never actually returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
