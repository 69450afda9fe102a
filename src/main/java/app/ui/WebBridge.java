/*
 * Gives JavaScript in a dialog's WebView four calls. daten returns the string in the tick holder,
 * url opens https links, zu closes the dialog, and app starts a DialogTask with a package and
 * name. JavaScript interface calls arrive off the UI thread, so every action except daten is
 * passed to runOnUiThread.
 */
package app.ui;

import android.app.Dialog;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import arrays.Intrinsics;
import arrays.ObjectHolder;
import regex.TextUtils2;

public final class WebBridge {
    public final ObjectHolder tick;
    public final MainActivity activity;
    public final MainActivity activity2;
    public final ArrayList list;
    public final Dialog dialog;

    public WebBridge(ObjectHolder objectHolder, MainActivity mainActivity, MainActivity mainActivity2, ArrayList arrayList, Dialog dialog) {
        this.tick = objectHolder;
        this.activity = mainActivity;
        this.activity2 = mainActivity2;
        this.list = arrayList;
        this.dialog = dialog;
    }

    @JavascriptInterface
    public final String daten() {
        // Returns whatever the holder contains at the time of the call, which may be null.
        return (String) this.tick.value;
    }

    @JavascriptInterface
    public final void url(String url) {
        Intrinsics.checkNotNullParameter(url, "u");
        if (TextUtils2.startsWith(url, "https://")) {
            DelayedActionRunnable openLink = new DelayedActionRunnable(this.activity2, url, 0);
            this.activity.runOnUiThread(openLink);
        }
    }

    @JavascriptInterface
    public final void zu() {
        ViewActionRunnable viewActionRunnable = new ViewActionRunnable(0, this.dialog);
        this.activity.runOnUiThread(viewActionRunnable);
    }

    @JavascriptInterface
    public final void app(String pkg, String name) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(name, "name");
        DialogTask dialogTask = new DialogTask(this.list, this.activity, pkg, name, this.activity2);
        this.activity.runOnUiThread(dialogTask);
    }
}
