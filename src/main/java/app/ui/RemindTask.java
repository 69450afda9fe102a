/*
 * Runs one of two actions for a Pride item. Selector 0 opens its message dialog. Any other value
 * toggles its star, asks for notification permission on Android 13 and later when starring, and
 * then redraws the screen.
 */
package app.ui;

import android.os.Build;

import functions.Function0;
import lang.Unit;

public final class RemindTask implements Function0 {
    public final int $r8$classId;
    public final MainActivity f$0;
    public final Pride f$1;

    public RemindTask(MainActivity mainActivity, Pride pride, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = pride;
    }

    @Override
    public final Object invoke() {
        Pride pride = this.f$1;
        MainActivity mainActivity = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                EventHelper.showMessageDialog(mainActivity, pride);
                return Unit.INSTANCE;
            default:
                if (EventHelper.toggleStar(mainActivity, pride)) {
                    int sdk = Build.VERSION.SDK_INT;
                    // A non-zero result means POST_NOTIFICATIONS is not granted. The request uses
                    // code 12 and is made only on API 33 or higher, where that permission exists.
                    if (sdk >= 33 && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0 && sdk >= 33) {
                        mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 12);
                    }
                    EventHelper.showToast(mainActivity, EventHelper.formatText("\u2b50 Gemerkt – du bekommst am Vortag eine Mitteilung."));
                } else {
                    EventHelper.showToast(mainActivity, EventHelper.formatText("Nicht mehr gemerkt"));
                }
                // The redraw runs after both outcomes of the toggle.
                AppUtils.renderScreen(mainActivity, null);
                return Unit.INSTANCE;
        }
    }
}
