/*
 * UiAction that carries a Pride profile with its flagged and pinned states.
 */
package app.ui;

public final class FlaggedResult extends UiAction {
    public final Pride profile;
    public final boolean flagged, pinned;

    public FlaggedResult(Pride pr, boolean flagged, boolean pinned) {
        this.profile = pr;
        this.flagged = flagged;
        this.pinned = pinned;
    }
}
