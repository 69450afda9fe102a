/*
 * Builds in-memory web responses and starts the hidden WebView that reads a document.
 * openOcrWebView packs a JSON context and the document bytes into a mode-0 LafWebViewClient. It
 * then registers JsBridge as the page's LAF object, schedules TimeoutTask and loads the virtual
 * index page. done is handed to both the bridge and the timeout, and deliverResult ignores every
 * call after its flag is set.
 */
package app.ui;

import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

import b.r_2;
import u.q_2;

public final class WebResponses {
    public static final m.n_2 allowedAssetPattern = new m.n_2("^(ocr|flug)/[A-Za-z0-9._-]+$");

    public static final WebResourceResponse bytesResponse(String mime, byte[] data) {
        // Text and JSON bodies are declared UTF-8; other types get no charset.
        String enc = q_2.A(mime, "text/") || mime.endsWith("json") ? "utf-8" : null;
        return new WebResourceResponse(mime, enc, 200, "OK", r_2.a, new java.io.ByteArrayInputStream(data));
    }

    public static final void openOcrWebView(HostActivity act, byte[] daten, String dateiname, Trip ctx, l.l_2 onStand, l.l_2 onResult) {
        try {
            m.g_2.e(act, "act");
            m.g_2.e(daten, "daten");
            boolean bild = isImage(daten);
            JSONObject config = (new JSONObject()).put("bild", bild).put("name", dateiname);
            JSONObject config1 = new JSONObject();
            // ctx must not be null; a missing start date is sent as "".
            String str = ctx.start;
            JSONObject dKontext = config1.put("von", str != null ? str : "");
            // Produces {"bild","name","ctx":{"von","heute","bild"}}, the shape the page reads as
            // k.bild, k.name and k.ctx.
            byte[] config2 = config.put("ctx", dKontext.put("heute", HolidayStore.today()).put("bild", bild)).toString().getBytes(u.a_2.a);
            m.g_2.d(config2, "getBytes(...)");

            WebView wv = new WebView(act);
            m.j_2 done = new m.j_2();

            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            wv.getSettings().setBlockNetworkLoads(false);
            wv.addJavascriptInterface(new JsBridge(act, done, onStand, onResult, wv), "LAF");
            wv.setWebViewClient(new LafWebViewClient(config2, daten, act, 0));
            // A two-minute limit (120000 ms), scheduled before loading starts.
            act.handler.postDelayed(new TimeoutTask(done, onResult, wv, 0), 120000L);
            wv.loadUrl("https://appassets.androidplatform.net/w/index.html");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Erkennt PNG, JPEG, WEBP (RIFF....WE) und GIF an den ersten Bytes
    public static final boolean isImage(byte[] bytes) {
        m.g_2.e(bytes, "bytes");
        // Input shorter than 12 bytes is never treated as an image, which also keeps the index
        // reads below in range.
        if (bytes.length < 12) {
            return false;
        }
        int first = bytes[0] & 0xff;
        return first == 137 && (bytes[1] & 0xff) == 80 && (bytes[2] & 0xff) == 78 && (bytes[3] & 0xff) == 71
            || first == 255 && (bytes[1] & 0xff) == 216
            || first == 82 && (bytes[1] & 0xff) == 73 && (bytes[2] & 0xff) == 70 && (bytes[3] & 0xff) == 70 && (bytes[8] & 0xff) == 87 && (bytes[9] & 0xff) == 69
            || first == 71 && (bytes[1] & 0xff) == 73 && (bytes[2] & 0xff) == 70;
    }

    public static final WebResourceResponse notFoundResponse() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", r_2.a, new java.io.ByteArrayInputStream(new byte[0]));
    }

    public static final void deliverResult(WebView wv, l.l_2 cb, m.j_2 done, OcrResult res) {
        // Only the first call passes; later ones return at once, before the callback and before
        // the post to the WebView.
        if (done.a) return;
        done.a = true;
        cb.a(res);
        wv.post(new ActionTask2(1, wv));
    }

    // Reicht geprueft deklarierte Ausnahmen ungeprueft weiter
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
