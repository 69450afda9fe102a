/*
 * Captures a permission request's code, permissions and grant results and replays them into the
 * activity's onRequestPermissionsResult when invoked, so whatever runs this Function0 decides when
 * that happens.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PermissionResultTask implements Function0
{
final MainActivity activity;
final int requestCode;
final String[]permissions;
final int[]grantResults;
public PermissionResultTask(MainActivity act, int code, String[] permissions, int[] results) { this.activity = act; this.requestCode = code; this.permissions = permissions; this.grantResults = results; }

	@Override public final Object invoke() {
			 activity.onRequestPermissionsResult(requestCode, permissions, grantResults);return Unit.INSTANCE;
	}
}
