/*
 * On click, stores the inverse of the captured value as the checked state of key through
 * CountryData2, sets the activity's loadingDone to the captured flag and redraws the screen with
 * no saved scroll position.
 */
package app.ui;

import android.view.View;

import java.util.List;

public final class ToggleClickListener2 implements View.OnClickListener {
    public final MainActivity activity;
    public final String key;
    public final boolean value;
    public final boolean flag;

    public ToggleClickListener2(MainActivity mainActivity, String str, boolean z, boolean z2) {
        this.activity = mainActivity;
        this.key = str;
        this.value = z;
        this.flag = z2;
    }

    @Override
    public final void onClick(View view) {
        List<String> list = CountryData2.checkedList;
        // The captured value is inverted rather than the current state, so repeated clicks on the
        // same listener write the same value each time.
        CountryData2.setChecked(this.activity, this.key, !this.value);
        this.activity.loadingDone = this.flag;
        ViewFactory.renderScreen(this.activity, null);
    }
}
