/*
 * Click handler that closes its dialog and then passes the chosen country and city on. With a
 * callback the pair goes to its c method; without one, the activity's planned-trip dialog opens
 * for them.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

public final class ConfirmClickListener implements android.view.View.OnClickListener {
	public final Country country;
	public final City city;
	public final Dialog dialog;
	public final l.p_2 callback;
	public final MainActivity context;

	public ConfirmClickListener(Country country, City city, Dialog dlg, l.p_2 callback, MainActivity mainActivity) {
		this.country = country;
		this.city = city;
		this.dialog = dlg;
		this.callback = callback;
		this.context = mainActivity;
	}

	@Override
	public final void onClick(android.view.View v) {
		dialog.dismiss();
		l.p_2 cb = callback;
		Country co = country;
		City c = city;
		if (cb != null) cb.c(co, c);
        else AppUtils.showPlannedTripDialog(context, co, c);
	}
}
