/*
 * Handles a click in one of several dialogs and chooses the action by kind; payload and context
 * are Object, so each kind casts them to what it needs. The kinds cover the notification radius, a
 * calendar subscription for a country, passing a string to a ShareIntentBuilder, the no-return
 * answer for a trip and the choice of app store. Others pick a URL, submit typed text, or open a
 * URL after a callback. The default kind opens an update download in the browser.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final Object payload;
	public final Object context;

	public ChoiceClickListener(int kind, Object payload, MainActivity context) {
		this.kind = kind;
		this.payload = payload;
		this.context = context;
	}

	/**
	 * Sets the same fields as the other constructor; this order accepts a context of any type,
	 * which kinds 2, 3, 5 and 6 cast to non-activity types.
	 */
	public ChoiceClickListener(Object context, Object payload, int kind) {
		this.kind = kind;
		this.context = context;
		this.payload = payload;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Object pl = payload;
		Object act = context;
		switch (kind) {
		case 0: {
			// payload holds the radius options in kilometres; which indexes the tapped one, and a
			// value above zero turns the notices on.
			int[] chosenNotify = (int[])pl;
			int kilometres = chosenNotify[which];
			EventHelper.setEvNotifyKm((MainActivity)act, kilometres);
			dialog.dismiss();
			if ((chosenNotify[which]) > 0) {
				int sdk = Build.VERSION.SDK_INT;
				// From API 33, posting notifications needs a runtime permission; it is requested
				// with code 12 only when the check is not granted (0 means granted).
				if (sdk >= 33 && ((MainActivity)act).checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0
						&& sdk >= 33) {
					String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
					((MainActivity)act).requestPermissions(permissions, 12);
				}
				// Without coordinates no distance can be computed, so the toast asks for a city or
				// location; otherwise it confirms the chosen radius.
				if (EventsView.findCoordinates((MainActivity)act) == null) {
					String text = "Für die Entfernung bitte eine Stadt wählen oder den Standort erlauben.";
					String t = EventHelper.formatText(text);
					EventHelper.showToast((MainActivity)act, t);
				} else {
					Object[] args = {chosenNotify[which]};
					String sms = "Du bekommst einen Hinweis am Tag vorher, wenn im Umkreis von {0} km ein Termin beginnt.";
					String t = EventHelper.formatText(sms, args);
					EventHelper.showToast((MainActivity)act, t);
				}
			}
			// The screen is redrawn in every case, including when the radius is zero.
			AppUtils.renderScreen((MainActivity)act, null);
			return;
		}
		case 1: {
			String string = ((Country)pl).code;
			EventHelper.subscribeToCalendar((MainActivity)act, string);
			return;
		}
		case 2: {
			((ShareIntentBuilder)act).accept((String)pl);
			return;
		}
		case 3: {
			((l.p_2)act).c((String)pl, "");
			return;
		}
		case 4: {
			dialog.dismiss();
			String[] variants = (String[])pl;
			String mode = variants[which];
			// Choosing Aurora while its package is absent shows an install prompt and leaves the
			// store preference unchanged; any other choice is saved under "store" and the screen
			// is redrawn.
			if (m.g_2.a(mode, "aurora") && !AppUtils.isPackageInstalled((MainActivity)act, "com.aurora.store")) {
				AlertDialog.Builder dialog2 = new AlertDialog.Builder((MainActivity)act);
				AlertDialog.Builder builder = dialog2.setTitle("Aurora Store");
				String string = "Der Aurora Store ist noch nicht installiert. Er ist eine freie App, die Apps als Originaldatei direkt von Google Play lädt.";
				String et = EventHelper.formatText(string);
				AlertDialog.Builder eb = builder.setMessage(et);
				DialogActions dlistener = new DialogActions(8, (MainActivity)act);
				string = "Herunterladen";
				String openstore = EventHelper.formatText(string);
				eb.setPositiveButton(openstore, dlistener);
				Object[] bre = new Object[0];
				m.d_2.f("Abbrechen", bre, eb, null);
			} else {
				((MainActivity)act).getPrefs().edit().putString("store", (String)mode).apply();
				AppUtils.renderScreen((MainActivity)act, null);
			}
			return;
		}
		case 5: {
			String[] urls = (String[])pl;
			String url = urls[which];
			((ShareIntentBuilder)act).accept(url);
			return;
		}
		case 6: {
			Editable text = ((EditText)act).getText();
			// The typed text passes through u.i_2.R, and the payload callback runs only when the
			// result is non-empty.
			String entry = u.i_2.R(text.toString()).toString();
			if (entry.length() > 0) ((l.l_2)pl).a(entry);
			return;
		}
		case 7: {
			// The optional callback runs before the URL is opened.
			if ((l.a_2) pl != null) ((l.a_2)pl).b();
			EventHelper.openUrl((MainActivity)act);
			return;
		}
		default: {
			Activity act2 = (Activity)act;
			boolean checking = HintsView.checking;
			JSONObject t = (JSONObject)pl;
			String url = t.optString("url");
			m.g_2.b(url);
			// Unless one of the two u.q_2.z checks accepts the url, it is replaced by the fixed
			// download address.
			boolean known = u.q_2.z(url, "https://downloads.example/") || u.q_2.z(url, "https://mirror.example/");
			if (!(known)) url = "https://downloads.example/";
			try {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				int flagNewTask = 268435456;
				Intent in = intent.addFlags(flagNewTask);
				act2.startActivity(in);
				Toast toast = Toast.makeText(act2, EventHelper.formatText("Download läuft im Browser. Danach die Datei antippen und installieren."), 1);
				toast.show();
				return;
			} catch (Exception ignored) {
				HintsView.checking = false;
				String string = "Kein Browser gefunden. Die neue Version gibt es auf downloads.example.";
				String str = EventHelper.formatText(string);
				Toast.makeText(act2, str, 1).show();
				return;
			}
		}
		}
	}
}
