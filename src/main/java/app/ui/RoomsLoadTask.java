/*
 * Handles a finished HTTP response on the UI side, given as a Pair of status code and JSON body.
 * Mode 0 takes a chat-room response: it records the load time, marks chat unavailable on a non-200
 * status or a missing "raeume" array, and stores the rooms. It then refreshes whichever of the
 * rooms or events screens is showing with no detail open. Any other mode takes a trip response and
 * either imports its "reise" object or shows an error toast.
 */
package app.ui;

import android.view.View;
import android.widget.ScrollView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import base.Compare;
import base.Pair;
import ranges.IntProgressionIterator;
import ranges.IntRange;
import regex.StringUtils;

public final class RoomsLoadTask implements Runnable {
    public final int mode;
    public final Pair response;
    public final MainActivity activity;

    public RoomsLoadTask(Pair pair, MainActivity mainActivity, int i) {
        this.mode = i;
        this.response = pair;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int i;
        switch (this.mode) {
            case 0:
                Pair pair = this.response;
                // Loading is marked finished and the time is recorded even when the load failed.
                EventsView.chatLoading = false;
                EventsView.lastLoadTime = System.currentTimeMillis();
                JSONArray roomArray = ((JSONObject) pair.second).optJSONArray("raeume");
                // For example, status 200 without "raeume" is unavailable, and so is status 500
                // with an array.
                boolean unavailable = ((Number) pair.first).intValue() != HttpURLConnection.HTTP_OK || roomArray == null;
                EventsView.chatUnavailable = unavailable;
                // On failure EventsView.chatRooms is left as it was, so the earlier rooms stay in
                // use.
                if (!unavailable && roomArray != null) {
                    IntRange until = Compare.until(0, roomArray.length());
                    ArrayList rooms = new ArrayList();
                    IntProgressionIterator iterator = (IntProgressionIterator) until.iterator();
                    while (iterator.hasNext) {
                        // optJSONObject returns null for elements that are not objects, and those
                        // are skipped.
                        JSONObject room = roomArray.optJSONObject(iterator.nextInt());
                        if (room != null) {
                            rooms.add(room);
                        }
                    }
                    EventsView.chatRooms = rooms;
                }
                MainActivity mainActivity = this.activity;
                if (mainActivity.tab == Screen.ROOMS && mainActivity.selectedDetail == null) {
                    // When the first child is a ScrollView, its offset is passed to renderScreen
                    // so the redrawn rooms screen keeps its scroll position; otherwise null is
                    // passed.
                    View child = mainActivity.getContainer().getChildAt(0);
                    ScrollView scrollView = child instanceof ScrollView ? (ScrollView)child : null;
                    Integer integer = null;
                    if (scrollView != null) {
                        integer = scrollView.getScrollY();
                    }
                    ViewFactory.renderScreen(mainActivity, integer);
                }
                if (this.activity.tab == Screen.EVENTS && this.activity.selectedDetail == null) {
                    // On the events screen only the rows are rebuilt, through the active
                    // RoomListBuilder, which reads the new chatRooms for counts and chat order.
                    // Nothing happens when no builder is set.
                    RoomListBuilder roomListBuilder = EventsView.activeScreen;
                    if (roomListBuilder != null) {
                        roomListBuilder.invoke();
                        return;
                    }
                    return;
                }
                return;
            default:
                Pair pair2 = this.response;
                JSONObject trip = ((JSONObject) pair2.second).optJSONObject("reise");
                i = ((Number) pair2.first).intValue();
                MainActivity target = this.activity;
                // A non-200 status or a missing "reise" both show an error toast. A blank or
                // missing "fehler" falls back to the default connection message.
                if (i != HttpURLConnection.HTTP_OK || trip == null) {
                    String error = ((JSONObject) pair2.second).optString("fehler");
                    if (StringUtils.isBlank(error)) {
                        error = EventHelper.formatText("Keine Verbindung zum Server.");
                    }
                    EventHelper.showToast(target, error);
                    return;
                }
                TripSharing.importTrip(target, trip);
        }
    }
}
