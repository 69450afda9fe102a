/*
 * Opens a URL when clicked. Kind 0 hands it to EventHelper.openLink; any other kind starts an
 * ACTION_VIEW intent directly and ignores every exception, for example when no app can handle the
 * link, so the click then does nothing.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class UrlClickListener implements View.OnClickListener
{
final String url;
final int kind;
final MainActivity activity;
public UrlClickListener(MainActivity activity, String url, int kind) {this.kind=kind; this.activity=activity; this.url = url; }
	@Override public final void onClick(View v) {
		switch (this.kind) {
			case 0:
				EventHelper.openLink(activity, url);break;
			default:
				Context ctx= activity; String u=url; try {ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(u)));} catch (Exception ignored) {}break;
		}
	}
}
