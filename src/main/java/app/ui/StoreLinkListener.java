/*
 * Dialog button handler for finding an app's package elsewhere. Kind 0 opens a mirror site search
 * for the encoded package name. Other kinds try the Aurora Store app directly and otherwise open
 * its download page.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class StoreLinkListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final MainActivity context;
	public final AppEntry item;

	public StoreLinkListener(MainActivity context, AppEntry item, int kind) {
		this.kind = kind;
		this.context = context;
		this.item = item;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (this.kind) {
			case 0: {
				// Uri.encode escapes the package name so it fits in the query string.
				String query = Uri.encode(this.item.packageName);
				EventHelper.openLink(this.context, "https://www.apkmirror.com/?post_type=app_release&searchtype=apk&s="
						+ query);
				return;
			}
			default: {
				MainActivity context = this.context;
				m.g_2.e(context, "<this>");
				AppEntry entry = this.item;
				m.g_2.e(entry, "a");
				// Open the package directly in the Aurora Store (if installed)
				// via a "market://details?id=..." link.
				String pkg = entry.packageName;
				if (pkg != null && AppUtils.isPackageInstalled(context, "com.aurora.store")) {
					try {
						context.startActivity(new Intent("android.intent.action.VIEW",
									Uri.parse("market://details?id=" + pkg))
								.setPackage("com.aurora.store"));
						return;
					} catch (Exception e) {}
				}
				// Not installed or no package name: F-Droid page.
				EventHelper.openLink(context, "https://f-droid.org/packages/com.aurora.store/");
				return;
			}
		}
	}
}
