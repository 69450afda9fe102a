/*
 * Rebuilds a country list inside a dialog while keeping the user's place. b() records the
 * ScrollView offset, refills the container through TripLayouts.fillCountryList, and then posts a
 * ScrollRestore with the saved offset.
 */
package app.ui;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashSet;
import java.util.List;

public final class ScrollRestorer implements l.a_2 {
    public final ScrollView scrollView;
    public final LinearLayout container;
    public final m.n_2 stateRef;
    public final List items;
    public final HostActivity activity;
    public final HashSet selected;
    public final m.n_2 filterRef;
    public final Dialog dialog;
    public final l.p_2 callback;

    public ScrollRestorer(Dialog dialog, LinearLayout container, ScrollView scrollView, HashSet selected, List items, l.p_2 callback, m.n_2 stateRef, m.n_2 filterRef, HostActivity activity) {
        this.scrollView = scrollView;
        this.container = container;
        this.stateRef = stateRef;
        this.items = items;
        this.activity = activity;
        this.selected = selected;
        this.filterRef = filterRef;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final Object b() {
        ScrollView scrollView = this.scrollView;
        // Read before the refill, because the refill replaces the content the offset refers to.
        int scrollY = scrollView.getScrollY();
        LinearLayout linearLayout = this.container;
        m.n_2 holder = this.stateRef;
        List list = this.items;
        HashSet hashSet = this.selected;
        m.n_2 holder2 = this.filterRef;
        Dialog dialog = this.dialog;
        l.p_2 biFunction = this.callback;
        // All the shared state goes in unchanged: selection set, state and filter holders, dialog
        // and callback.
        TripLayouts.fillCountryList(linearLayout, holder, list, activity, hashSet, holder2, dialog, biFunction);
        // Restore the previous scroll position once the list has been rebuilt
        scrollView.post(new ScrollRestore(scrollView, scrollY));
        return a.g_2.c;
    }
}
