/*
 * Click listener that picks its action by a kind code. Kinds 0 to 3 pass an AppEntry to
 * EventHelper. Kind 4 adds or removes a String id in the owner's selectedIds and then re-renders
 * the screen.
 */
package app.ui;

import android.view.View;

public final class ClickAction3 implements View.OnClickListener {
    public final int kind;
    public final boolean flag;
    public final MainActivity owner;
    public final Object payload;

    /**
     * Always sets kind 4, so payload must be the String id that the default branch casts back.
     */
    public ClickAction3(String payload, MainActivity owner, boolean flag) {
        kind = 4;
        this.flag = flag;
        this.owner = owner;

        this.payload = payload;
    }

    /**
     * Pass only kinds 0 to 3 here: any other kind reaches the default branch, which casts this
     * AppEntry payload to String and throws.
     */
    public ClickAction3(MainActivity owner, AppEntry app, boolean flag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = app;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                EventHelper.openAppLink(owner, (AppEntry) payload, flag);
                break;
            case 1:
                EventHelper.setSelectedItem(owner, (AppEntry) payload, flag);
                break;
            case 2:
                EventHelper.setSelectedItem(owner, (AppEntry) payload, flag);
                break;
            case 3:
                EventHelper.openAppLink(owner, (AppEntry) payload, flag);
                break;
            default:
                String id = (String) this.payload;
                boolean remove = this.flag;
                MainActivity context = this.owner;

                if (remove) {
                    context.selectedIds.remove(id);
                } else {
                    context.selectedIds.add(id);
                }

                // Rendering runs after the set has changed, so it sees the new selection.
                AppUtils.renderScreen(context, null);
                return;
        }
    }
}
