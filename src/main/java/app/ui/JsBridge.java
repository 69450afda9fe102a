/*
 * Receives calls from JavaScript in webView through three exposed methods: a progress update, an
 * error signal and a final JSON result. These methods run off the UI thread, so each posts its
 * work to the activity's uiHandler. fertig parses the result first and posts a ParsedPlan, or null
 * when parsing fails. stateHolder, the callbacks and the WebView are passed into every posted
 * runnable as shared state.
 */
package app.ui;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import a.CollectionUtils;
import l.ValueCallback;
import m.BoolRef;
import r.IndexIterator;
import r.IndexRange;

public final class JsBridge {
	@JavascriptInterface
	public final void stand(int n) {
		// n is forwarded unchanged to the progress runnable together with onStand.
		this.activity.uiHandler.post(new ProgressRunnable(this.stateHolder, this.onStand, n, 0));
	}

	@JavascriptInterface
	public final void fehler(String s) {
		this.activity.uiHandler.post(new WebViewTask(this.stateHolder, this.onFinish, this.webView, 1));
	}

	@JavascriptInterface
	public final void fertig(String s) {
		ParsedPlan result;
		try {
			// The payload holds an array "liste" of item objects and a string "text". A missing
			// array gives an empty range, so the plan has the text and no items.
			JSONObject jSONObject = new JSONObject(s);
			JSONArray optJSONArray = jSONObject.optJSONArray("liste");
			String optString = jSONObject.optString("text");
			IndexRange range = CollectionUtils.until(0, optJSONArray != null ? optJSONArray.length() : 0);
			ArrayList<PlanItem> out = new ArrayList<>();
			Iterator iterator = range.iterator();
			while (((IndexIterator) iterator).hasMore) {
				int index = ((IndexIterator) iterator).nextIndex();
				PlanItem planItem = null;
				if (optJSONArray != null) {
					JSONObject jSONObject2 = optJSONArray.optJSONObject(index);
					if (jSONObject2 != null) {
						List list = PlanItem.KINDS;
						// Any id supplied by the page is removed, so the parser never sees it.
						jSONObject2.remove("id");
						planItem = EventUtils.parseTripItem(jSONObject2);
					}
				}
				// Entries that are not objects, or that parseTripItem turns into null, are skipped
				// without failing the list.
				if (planItem != null) {
					out.add(planItem);
				}
			}
			result = new ParsedPlan(optString, out);
		} catch (Exception ignored) {
			result = null;
		}
		this.activity.uiHandler.post(new ResultRunnable(this.webView, this.onFinish, this.stateHolder, result));
	}

	public JsBridge(HostActivity hostActivity, BoolRef boolRef, ValueCallback valueCallback, ValueCallback valueCallback2, WebView webView) {
		this.activity = hostActivity;
		this.stateHolder = boolRef;
		this.onStand = valueCallback;
		this.onFinish = valueCallback2;
		this.webView = webView;
	}

	public final HostActivity activity;
	public final BoolRef stateHolder;
	public final ValueCallback onStand;
	public final ValueCallback onFinish;
	public final WebView webView;
}
