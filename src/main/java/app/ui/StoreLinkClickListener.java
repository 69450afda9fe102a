/*
 * Button handler for the region dialog. Kind 0 opens a search for the entry's bundleId on the
 * first store site. Any other kind tries to open the bundleId's market details inside the
 * com.aurora.store package. It falls back to that store's page in the browser when the package is
 * missing, bundleId is null or the launch throws.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

// Opens the app on APKMirror or in Aurora Store, else Aurora Store's F-Droid page.
public final class StoreLinkClickListener implements DialogInterface.OnClickListener {
    public final HostActivity activity;
    public final AppEntry target;
    public final int kind;

    public StoreLinkClickListener(HostActivity hostActivity, AppEntry entry, int kind) {
        this.kind = kind;
        this.activity = hostActivity;
        this.target = entry;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                // Uri.encode escapes the bundle id so it fits in the query string.
                EventUtils.openLink(activity, "https://www.apkmirror.com/?post_type=app_release&searchtype=apk&s=" + Uri.encode(target.bundleId));
                break;
            default:
                HostActivity hostActivity = activity;
                AppEntry entry = target;
                String str = entry.bundleId;
                if (str != null && TripLayouts.isPackageInstalled(hostActivity, "com.aurora.store")) {
                    try {
                        hostActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + str)).setPackage("com.aurora.store"));
                        // Success leaves the switch here and skips the fallback below.
                        break;
                    } catch (Exception e) {
                    }
                }
                EventUtils.openLink(hostActivity, "https://f-droid.org/packages/com.aurora.store/");
                break;
        }
    }
}
