/*
 * Runs actions on the globe view, with the stored kind choosing the action. Kind 0 saves the map
 * position, kind 1 reloads the visited places, and the default kind clears the selection. Changes
 * to the globe set its dirty flag and call requestRender on its GL view so the next frame shows
 * them.
 */
package app.ui;

import java.util.Set;

import callbacks.ActionCallback;
import core.Unit;

public final class MapAction implements ActionCallback {
    public final int kind;
    public final GlobeView globe;
    public final MainActivity activity;

    /**
     * Always builds kind 1, the reload of visited places.
     */
    public MapAction(GlobeView globeView, MainActivity mainActivity) {
        this.kind = 1;
        this.globe = globeView;
        this.activity = mainActivity;
    }

    public MapAction(MainActivity mainActivity, GlobeView globeView, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.globe = globeView;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                EventHelper.saveMapPosition(this.globe, this.activity);
                return Unit.INSTANCE;
            case 1:
                Set loadVisited = VisitedStore.loadVisited(this.activity);
                GlobeView globeView = this.globe;
                globeView.setVisited(loadVisited);
                globeView.dirty = true;
                globeView.glView.requestRender();
                // After the globe is updated, the sub-navigation is rebuilt from the same
                // activity.
                EventHelper.populateSubNav(this.activity);
                return Unit.INSTANCE;
            default:
                // Clears the selection both on the activity and on the globe so the two stay in
                // step.
                this.activity.globeSelection = null;
                GlobeView selectionView = this.globe;
                selectionView.setSelected(null);
                selectionView.dirty = true;
                selectionView.glView.requestRender();
                return Unit.INSTANCE;
        }
    }
}
