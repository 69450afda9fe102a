/*
 * Routes link taps inside a WebView. URLs with the laf scheme pick an entry of items using the i
 * query parameter. Depending on the host, they then show that entry's place on a map or open its
 * website. Any other URL is handed to the system as a VIEW intent. Every path returns true, so the
 * WebView itself never navigates away from the current page.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public final class AppLinkWebViewClient extends WebViewClient {
    public final MainActivity activity;
    /**
     * Each entry is cast to a pair whose first element is expected to be a Place, and the i
     * parameter is used as the index into this list.
     */
    public final List items;

    public AppLinkWebViewClient(final List items, final MainActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
        m.g_2.e(webView, "view");
        m.g_2.e(webResourceRequest, "req");
        final Uri url = webResourceRequest.getUrl();
        if (m.g_2.a(url.getScheme(), "laf")) {
            final String queryParameter = url.getQueryParameter("i");
            if (queryParameter != null) {
                // A missing i parameter, a failed conversion, an index with no entry or an entry
                // without a Place all fall through to return true, so the tap is consumed
                // silently.
                final Integer index = u.p_2.u(queryParameter);
                if (index != null) {
                    final int intValue = index;
                    final a.b_2 pair = (a.b_2)b.i_2.H(this.items, intValue);
                    if (pair != null) {
                        final Place place = (Place)pair.a;
                        if (place != null) {
                            final String host = url.getHost();
                            if (host != null) {
                                // Hosts other than maps and web do nothing, yet the tap still
                                // counts as handled.
                                switch (host) {
                                    case "maps": {
                                        AppUtils.showLocation(this.activity, place);
                                        break;
                                    }
                                    case "web": {
                                        final String website = place.website;
                                        String string = website;
                                        if (!u.q_2.z(website, "http")) {
                                            string = "https://".concat(string);
                                        }
                                        EventHelper.openLink(this.activity, string);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            }
            return true;
        }
        // No installed app may accept the URL; the exception is swallowed and the URL is still
        // reported as handled.
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", url));
            return true;
        }
        catch (final Exception ex) {
            return true;
        }
    }
}
