/*
 * Applies a tapped search result to the trip form. The name goes into the destination field and
 * the address into the "from" input when the form has one. The result rows are then removed and
 * the hint view is hidden.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SearchResultClickListener implements View.OnClickListener {
    public final String text;
    public final EditText field;
    public final String origin;
    public final LinkedHashMap extras;
    public final LinearLayout container;
    public final TextView panel;

    public SearchResultClickListener(String name, EditText editText, String address, LinkedHashMap inputs, LinearLayout results, TextView primary) {
        this.text = name;
        this.field = editText;
        this.origin = address;
        this.extras = inputs;
        this.container = results;
        this.panel = primary;
    }

    @Override
    public final void onClick(View view) {
        String name = this.text;
        // A blank name leaves whatever is already in the destination field.
        if (!StringsKt.isBlank(name)) {
            field.setText(name);
        }
        String adresse = this.origin;
        Intrinsics.checkNotNull(adresse);
        if (!StringsKt.isBlank(adresse)) {
            // extras maps input keys to EditText views; a form without a "from" entry simply skips
            // the address.
            TextView fromView = (EditText) this.extras.get("from");
            if (fromView != null) {
                fromView.setText(adresse);
            }
        }
        this.container.removeAllViews();
        // 8 is View.GONE, so the hint also stops taking up layout space.
        this.panel.setVisibility(8);
    }
}
