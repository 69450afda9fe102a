/*
 * Handles the confirm button of the filter dialog. The holders are shared with the dialog's
 * controls and read at click time, so the filter reflects the latest choices. The listener builds
 * a TripFilter and, when saving as new, stores a named copy in the saved filter list. It then
 * closes the dialog and applies the filter when it is new or differs from the one the dialog
 * opened with.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import m.BoolRef;
import m.Checks;
import m.Holder;
import m.IntHolder;
import u.StringUtils;

public final class SaveFilterListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		String str = (String) this.kindRef.element;
		int i = this.countRef.element;
		String str2 = (String) this.labelRef.element;
		int i2 = this.rankRef.element;
		// The period only counts for kind "fest". Every other kind stores an empty period, even if
		// the period holder has a value.
		String str3 = Checks.areEqual(this.kindRef.element, "fest") ? (String) this.periodRef.element : "";
		String f = (String) this.codeRef.element;
		boolean z = this.tagRef.element;
		// The working filter has an empty name; only the saved copy gets a name.
		TripFilter d = new TripFilter("", str, i, str2, i2, str3, f, z);
		if (this.saveAsNew) {
			EditText editText = this.nameInput;
			HostActivity hostActivity = this.activity;
			// The name is trimmed and cut to 30 characters. An empty result sets an error on the
			// field and returns before dismiss, so the dialog stays open and nothing is saved.
			String name = StringUtils.take(StringUtils.trim(editText.getText().toString()).toString(), 30);
			if (name.length() == 0) {
				editText.setError(EventUtils.translate("\u0042\u0069\u0074\u0074\u0065\u0020\u0065\u0069\u006e\u0065\u006e\u0020\u004e\u0061\u006d\u0065\u006e\u0020\u0065\u0069\u006e\u0067\u0065\u0062\u0065\u006e"));
				return;
			}
			// The whole list is loaded, appended to and written back, so an existing filter with
			// the same name stays alongside the new one.
			ArrayList<TripFilter> filters = EventUtils.loadFilters(hostActivity);
			filters.add(TripFilter.copy(d, name, 0, null, null, null, 254));
			EventUtils.saveFilters(filters, hostActivity);
			EventUtils.showToast(hostActivity, EventUtils.translate("Gespeichert. Der Filter steht jetzt unten in der Leiste."));
		}
		this.dialog.dismiss();
		// equalsExceptName ignores the name, so confirming an unchanged filter does not rewrite
		// the settings. A new save always applies.
		if (this.saveAsNew || !d.equalsExceptName(this.originalFilter)) {
			EventUtils.saveFilterSettings(this.activity, d);
		}
	}

	public SaveFilterListener(Holder holder, IntHolder intHolder, Holder holder2, IntHolder intHolder2, Holder holder3, Holder holder4, BoolRef boolRef, boolean z, EditText editText, HostActivity hostActivity, AlertDialog alertDialog, TripFilter tripFilter) {
		this.kindRef = holder;
		this.countRef = intHolder;
		this.labelRef = holder2;
		this.rankRef = intHolder2;
		this.periodRef = holder3;
		this.codeRef = holder4;
		this.tagRef = boolRef;
		this.saveAsNew = z;
		this.nameInput = editText;
		this.dialog = alertDialog;
		activity = hostActivity;
		originalFilter = tripFilter;
	}

	public final AlertDialog dialog;
	public final IntHolder countRef;
	public final IntHolder rankRef;
	public final HostActivity activity;
	public final TripFilter originalFilter;
	public final Holder kindRef;
	public final Holder labelRef;
	public final Holder periodRef;
	public final Holder codeRef;
	public final BoolRef tagRef;
	public final boolean saveAsNew;
	public final EditText nameInput;
}
