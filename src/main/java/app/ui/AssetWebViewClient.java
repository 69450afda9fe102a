package app.ui;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class AssetWebViewClient extends WebViewClient {

    /**
     * Used both as the Context for opening assets and as the target of external links.
     */
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        m.g_2.e(view, "view");
        m.g_2.e(req, "req");
        Context ctx = this.activity;
        Uri url = req.getUrl();
        // Returning null tells the WebView the request was not intercepted, so it loads any other
        // scheme or host itself.
        if (!m.g_2.a(url.getScheme(), "https")
                || !m.g_2.a(url.getHost(), "appassets.local")) {
            return null;
        }
        String path = url.getPath();
        if (path == null) {
            path = "";
        }
        String assetPath = u.i_2.I(path, "/");
        String extension = u.i_2.N(assetPath, '.', "")
                .toLowerCase(Locale.ROOT);
        m.g_2.d(extension, "toLowerCase(...)");
        // Extensions not listed here, including none at all, fall back to
        // application/octet-stream.
        String mime =
                switch (extension) {
                    case "html", "htm" -> "text/html";
                    case "css" -> "text/css";
                    case "js" -> "text/javascript";
                    case "json" -> "application/json";
                    case "png" -> "image/png";
                    case "webp" -> "image/webp";
                    case "svg" -> "image/svg+xml";
                    default -> "application/octet-stream";
                };
        // This one header map is shared by every 404 response below.
        b.r_2 noHeaders = b.r_2.a;
        // Only assets below loci/ are served.
        if (!u.q_2.z(assetPath, "loci/")) {
            return new WebResourceResponse(mime, "UTF-8", 404, "Not Found", noHeaders, null);
        }
        List segments = u.i_2.K(assetPath, String.valueOf(new char[]{'/'}[0]), false, 0);
        // Empty and ".." segments are rejected so the path cannot leave loci/.
        boolean safe = true;
        Iterator it = segments.iterator();
        while (it.hasNext()) {
            String segment = (String) it.next();
            if (m.g_2.a(segment, "..") || segment.length() == 0) {
                safe = false;
                break;
            }
        }
        if (!safe) {
            return new WebResourceResponse(mime, "UTF-8", 404, "Not Found", noHeaders, null);
        }
        // AssetManager.open throws when the asset does not exist, and the catch turns that into a
        // 404. The opened stream is handed to the response for the WebView to read.
        try {
            return new WebResourceResponse(mime, "UTF-8", ctx.getAssets().open(assetPath));
        } catch (Exception e) {
            return new WebResourceResponse(mime, "UTF-8", 404, "Not Found", noHeaders, null);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        m.g_2.e(view, "view");
        m.g_2.e(req, "req");
        // The method returns true for every URL, so the WebView never navigates itself. Links with
        // a scheme other than https are ignored.
        if (m.g_2.a(req.getUrl().getScheme(), "https")) {
            EventHelper.openLink(this.activity, req.getUrl().toString());
        }
        return true;
    }
}
