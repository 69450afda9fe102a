/*
 * Text-change handler. It writes the new text into the shared draft cell and rebuilds the country
 * list through TripLayouts.fillCountryList, using that cell and the other shared state. It then
 * scrolls to the top so the refilled list starts visible. The dialog, selection set and callback
 * are passed through unchanged on every call.
 */
package app.ui;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashSet;
import java.util.List;

import a.Unit;
import l.Function1;
import l.Function2;
import m.ObjectRef;

// Stores the typed text, refills the list with it and scrolls back to the top.
public final class TextSaveCallback implements Function1 {
    public final ObjectRef draft;
    public final ScrollView scrollView;
    public final LinearLayout container;
    public final List items;
    public final HostActivity activity;
    public final HashSet selected;
    public final ObjectRef holder;
    public final Dialog dialog;
    public final Function2 callback;

    public TextSaveCallback(Dialog dialog, LinearLayout linearLayout, ScrollView scrollView, HashSet hashSet, List list, Function2 callback, ObjectRef holder, ObjectRef holder2, HostActivity hostActivity) {
        // The constructor's first ObjectRef parameter becomes draft and the second becomes holder,
        // so argument order at call sites decides which cell is which.
        this.draft = holder;
        this.scrollView = scrollView;
        this.container = linearLayout;
        this.items = list;
        this.activity = hostActivity;
        this.selected = hashSet;
        this.holder = holder2;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object text) {
        String str = (String) text;
        ObjectRef draft = this.draft;
        // The cell is updated before fillCountryList runs, which receives this same cell.
        draft.element = str;
        TripLayouts.fillCountryList(this.container, draft, this.items, this.activity, this.selected, this.holder, this.dialog, this.callback);
        // Runs after refilling, so the list starts at its first row instead of the old scroll
        // offset.
        this.scrollView.scrollTo(0, 0);
        return Unit.INSTANCE;
    }
}
