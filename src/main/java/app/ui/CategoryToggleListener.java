/*
 * Keeps the hiddenCats preference in step with a category switch. It then posts a WebViewLoadTask
 * to the activity's main handler so the view reloads with the new set.
 */
package app.ui;

import android.widget.CompoundButton;

import java.util.HashSet;

public final class CategoryToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final Category category;

    public CategoryToggleListener(final MainActivity activity, final Category category) {
        this.activity = activity;
        this.category = category;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
        final Category category = this.category;
        final MainActivity activity = this.activity;
        final String id = category.id;
        m.g_2.e(id, "id");
        // Works on a copy, so the set returned by getHiddenCategories stays unchanged. Checking
        // removes the id and unchecking adds it, and a repeated add leaves one entry.
        final HashSet<String> set = new HashSet<String>(activity.getHiddenCategories());
        if (checked) {
            set.remove(id);
        }
        else {
            set.add(id);
        }
        activity.getPrefs().edit().putStringSet("hiddenCats", set).apply();
        activity.mainHandler.post(new WebViewLoadTask(activity, 6));
    }
}
