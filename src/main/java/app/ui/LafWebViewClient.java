/*
 * One WebView client whose behavior is picked by mode, with payload and extra cast to different
 * types in each mode. Mode 0, set up by WebResponses.openOcrWebView, refuses every navigation and
 * answers requests to a virtual site under appassets.androidplatform.net/w/ from memory and app
 * assets. Mode 1 reacts to laf: links on a page listing PrideEvent items, using payload as that
 * list and extra as the dialog that shows it. Mode 2 only changes onPageFinished, and any other
 * mode hands every link to an external app. shouldOverrideUrlLoading returns true in every mode,
 * so the WebView itself never follows a link.
 */
package app.ui;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.Serializable;
import java.util.Collections;

import u.q_2;

public final class LafWebViewClient extends android.webkit.WebViewClient {
    public final int mode;

    public final Serializable payload;

    public final Object extra;

    public final HostActivity activity;

    public LafWebViewClient(java.util.ArrayList list, HostActivity hostActivity, android.app.Dialog dialog) {
        super();
        this.mode = 1;

        this.payload = list;
        this.activity = hostActivity;
        this.extra = dialog;
    }

    /**
     * The caller picks the mode, and payload and extra must have the types that mode casts them
     * to. That is byte[] for mode 0, and m.j_2 and m.n_2 for mode 2; anything else causes a
     * ClassCastException.
     */
    public LafWebViewClient(Serializable payload, Serializable extra, HostActivity hostActivity, int i) {
        super();
        this.mode = i;

        this.payload = payload;
        this.extra = extra;
        this.activity = hostActivity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        switch (this.mode) {
            case 0: {
                m.g_2.e(view, "view");
                m.g_2.e(req, "request");
                return true;
            }
            case 1: {
                m.g_2.e(view, "view");
                m.g_2.e(req, "req");
                android.net.Uri uri = req.getUrl();
                if (m.g_2.a(uri.getScheme(), "laf")) {
                    String idx = uri.getQueryParameter("i");
                    Integer it = idx != null ? u.p_2.v(idx) : null;
                    if (it != null) {
                        int n = it;
                        PrideEvent ev = (PrideEvent) b.i_2.I((java.util.ArrayList) this.payload, n);
                        if (ev != null) {
                            String host = uri.getHost();
                            if (host != null) {
                                switch (host) {
                                    case "chat": {
                                        ((android.app.Dialog) this.extra).dismiss();
                                        EventUtils.openEventChat(this.activity, ev);
                                        break;
                                    }
                                    case "web": {
                                        EventUtils.openWebLink(this.activity, ev.url);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Other schemes open in an external app. A failure, such as no app for the
                    // link, is swallowed and the link is simply not opened.
                    try {
                        this.activity.startActivity(new android.content.Intent("android.intent.action.VIEW", uri));
                    } catch (Exception e2) {
                    }
                }
                return true;
            }
            default: {
                m.g_2.e(view, "view");
                m.g_2.e(req, "req");
                try {
                    this.activity.startActivity(new android.content.Intent("android.intent.action.VIEW", req.getUrl()));
                } catch (Exception e) {
                }
                return true;
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (this.mode) {
            // Sets field a on payload, then runs the script held in extra's b field if there is
            // one. The field is cleared afterwards, so a later page load does not run the script
            // again.
            case 2: {
                m.g_2.e(view, "view");
                ((m.j_2) this.payload).a = true;
                m.n_2 pending = (m.n_2) this.extra;
                String str = (String) pending.b;
                if (str != null) {
                    view.evaluateJavascript(str, null);
                }
                pending.b = null;
                break;
            }
            default: {
                super.onPageFinished(view, url);
                break;
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.mode) {
            case 0: {
                m.g_2.e(webView, "view");
                m.g_2.e(webResourceRequest, "request");
                Uri uri = webResourceRequest.getUrl();
                String path = uri.getPath();
                if (path == null) {
                    path = "";
                }
                // Anything outside /w/ on the asset host, and every request to any other host,
                // gets an empty 404.
                if (!m.g_2.a(uri.getHost(), "appassets.androidplatform.net") || !q_2.A(path, "/w/")) {
                    return WebResponses.notFoundResponse();
                }
                String name = u.i_2.J(path, "/w/");
                // The generated page loads buchung.js and the OCR library, then fetches /w/kontext
                // and /w/daten. It runs text recognition when the context's bild flag is set and
                // otherwise hands the bytes to Buchung.datei, then reports progress, result or
                // error through the LAF bridge.
                if (name.equals("index.html")) {
                    String html = "<!DOCTYPE html><meta charset=utf-8><script src=\"/w/buchung.js\"></script><script src=\"/w/ocr/tesseract.min.js\"></script><script>\nasync function j(u){return (await fetch(u)).json();}\nasync function los(){try{const k=await j('/w/kontext');const buf=await (await fetch('/w/daten')).arrayBuffer();const fd={linien:await j('/w/flug/airlines.json'),haefen:await j('/w/flug/flughaefen.json')};let text='',liste;if(k.bild){const w=await Tesseract.createWorker(['deu','eng'],1,{workerPath:'/w/ocr/worker.min.js',corePath:'/w/ocr/tesseract-core-simd-lstm.wasm.js',langPath:'/w/ocr',gzip:false,workerBlobURL:false,cacheMethod:'none',logger:function(m){if(m&&m.status==='recognizing text')LAF.stand(Math.round((m.progress||0)*100));}});try{const r=await w.recognize(new Blob([buf]));text=String((r&&r.data&&r.data.text)||'');}finally{w.terminate();}liste=Buchung.text(text,fd,k.ctx);}else liste=await Buchung.datei(buf,k.name,fd,k.ctx);LAF.fertig(JSON.stringify({text:text,liste:liste}));}catch(e){LAF.fehler(String(e));}}\nlos();</script>";
                    byte[] bytes = html.getBytes(u.a_2.a);
                    m.g_2.d(bytes, "getBytes(...)");
                    return WebResponses.bytesResponse("text/html", bytes);
                }
                if (name.equals("kontext")) {
                    return WebResponses.bytesResponse("application/json", (byte[]) this.payload);
                }
                if (name.equals("daten")) {
                    return WebResponses.bytesResponse("application/octet-stream", (byte[]) this.extra);
                }
                if (name.equals("buchung.js")) {
                    return loadAsset("application/javascript", "buchung/buchung.js");
                }
                // Remaining names are checked against allowedAssetPattern. That pattern describes
                // ocr/ or flug/ followed by one segment of letters, digits, dot, underscore or
                // hyphen, so "ocr/worker.min.js" fits while "ocr/../x" has a second slash and does
                // not.
                if (!WebResponses.allowedAssetPattern.a(name)) {
                    return WebResponses.notFoundResponse();
                }
                // The MIME type follows the suffix: .js, then .json, and anything else is treated
                // as binary.
                return loadAsset(name.endsWith(".js") ? "application/javascript" : name.endsWith(".json") ? "application/json" : "application/octet-stream", name);
            }
            default: {
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }
        }
    }

    /**
     * Binary assets get no charset. A missing asset makes AssetManager.open throw, and that
     * becomes a 404. The CORS header names the same origin the page itself is served from.
     */
    public WebResourceResponse loadAsset(String mimeType, String assetPath) {
        try {
            String str = "utf-8";
            if (mimeType.equals("application/octet-stream")) {
                str = null;
            }
            java.util.Map headers = Collections.singletonMap("Access-Control-Allow-Origin", "https://appassets.androidplatform.net");
            m.g_2.d(headers, "singletonMap(...)");
            return new WebResourceResponse(mimeType, str, 200, "OK", headers, this.activity.getAssets().open(assetPath));
        } catch (Exception e) {
            return WebResponses.notFoundResponse();
        }
    }
}
