/*
 * A Runnable that picks its action by mode. Mode 0 opens a link. Mode 1 shows a login result and
 * then either opens a pending shared trip or shows the MORE screen. Modes 2 to 4 refresh a shared
 * trip. Mode 2 debounces: TripSharing.cache holds at most one pending mode-4 runnable per text
 * key, and that runnable fires after 2500 ms, drops its own cache entry and refreshes. Mode 3
 * refreshes at once.
 */
package app.ui;

import java.util.HashMap;
import java.util.HashSet;

import arrays.Intrinsics;
import regex.StringUtils;

public final class DelayedActionRunnable implements Runnable {
    public final int mode;
    public final String text;
    public final MainActivity activity;

    public DelayedActionRunnable(String str, MainActivity mainActivity, int i) {
        this.mode = i;
        this.text = str;
        this.activity = mainActivity;
    }

    /**
     * Sets the same three fields as the other constructor, with the arguments in a different
     * order; WebBridge uses this one for mode 0.
     */
    public DelayedActionRunnable(MainActivity mainActivity, String str, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String text = this.text;
        switch (this.mode) {
            case 0:
                EventHelper.openLink(mainActivity, text);
                return;
            case 1:
                // A null text shows a fixed default message and then checks for a stored join
                // value. A non-null text is shown as given and skips that step.
                EventHelper.showToast(mainActivity, text == null ? EventHelper.formatText("Angemeldet und abgeglichen") : text);
                if (text == null) {
                    HashSet<String> hashSet = TripSharing.inFlight;
                    // The stored "teilenBeitreten" value is removed before it is used, so it is
                    // acted on only once.
                    String string = mainActivity.getPrefs().getString("teilenBeitreten", null);
                    if (string != null) {
                        mainActivity.getPrefs().edit().remove("teilenBeitreten").apply();
                        // The value is split at the first '.' only when that index is above 0. For
                        // example, "ab.cd" gives "ab" and "cd". A value with no dot, or one that
                        // starts with a dot, falls through to the MORE screen.
                        int indexOf = StringUtils.indexOf(string, '.', 0, 6);
                        if (indexOf > 0) {
                            String substring = string.substring(0, indexOf);
                            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                            String substring2 = string.substring(indexOf + 1);
                            Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
                            TripSharing.openSharedTrip(mainActivity, substring, substring2);
                            return;
                        }
                    }
                }
                // Reached for a non-null text or when there is no usable join value: pending work
                // is cancelled and the MORE tab is drawn with no saved scroll position.
                EventHelper.cancelPending(mainActivity);
                mainActivity.selectedDetail = null;
                mainActivity.tab = Screen.MORE;
                ViewFactory.renderScreen(mainActivity, null);
                return;
            case 2:
                HashMap<String, Runnable> hashMap = TripSharing.cache;
                String key = this.text;
                // Cancelling the runnable already queued for this key restarts the wait, so a
                // burst of calls gives one refresh 2500 ms after the last call.
                Runnable runnable = hashMap.get(key);
                if (runnable != null) {
                    mainActivity.mainHandler.removeCallbacks(runnable);
                }
                DelayedActionRunnable delayedActionRunnable = new DelayedActionRunnable(key, mainActivity, 4);
                TripSharing.cache.put(key, delayedActionRunnable);
                mainActivity.mainHandler.postDelayed(delayedActionRunnable, 2500L);
                return;
            case 3:
                TripSharing.refreshSharedTrips(text, mainActivity, true);
                return;
            default:
                // Removing the entry first lets the next mode-2 call schedule a new one.
                TripSharing.cache.remove(text);
                TripSharing.refreshSharedTrips(text, mainActivity, true);
        }
    }
}
