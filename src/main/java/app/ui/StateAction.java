/*
 * Runs one of several MainActivity state changes selected by action, most followed by a full
 * renderScreen so the screen reflects the new state.
 */
package app.ui;

public final class StateAction implements l.a_2 {
    public final int action;
    public final MainActivity activity;

    public StateAction(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object b() {
        // Unknown action values behave like 6 and clear the selected trip.
        switch (this.action) {
            default: {
                this.activity.selectedTrip = null;
                AppUtils.renderScreen(this.activity, null);
                return a.g_2.c;
            }
            case 7: {
                // This action only opens a prompt and does not re-render.
                AppUtils.showPrompt(this.activity, EventHelper.formatText("Wohin geht die Reise?"), null);
                return a.g_2.c;
            }
            case 6: {
                this.activity.selectedTrip = null;
                AppUtils.renderScreen(this.activity, null);
                return a.g_2.c;
            }
            case 5: {
                this.activity.placeOpen = false;
                AppUtils.renderScreen(this.activity, null);
                return a.g_2.c;
            }
            case 4: {
                this.activity.pendingTrip = null;
                AppUtils.renderScreen(this.activity, null);
                return a.g_2.c;
            }
            case 3: {
                // XOR with true flips the flag, so repeated runs alternate it.
                this.activity.pendingRefresh = true ^ this.activity.pendingRefresh;
                AppUtils.renderScreen(this.activity, null);
                return a.g_2.c;
            }
            case 2: {
                this.activity.getClass();
                this.activity.tab = MainTab.MORE;
                AppUtils.renderScreen(this.activity, null);
                return a.g_2.c;
            }
            case 1: {
                // Entering the list also drops expanded entries and the search query, so the list
                // renders from a clean state.
                this.activity.inList = true;
                this.activity.expandedKeys.clear();
                this.activity.searchQuery = "";
                this.activity.hasFooter = true;
                AppUtils.renderScreen(this.activity, null);
                return a.g_2.c;
            }
            case 0: {
                // Connects to the server without re-rendering and passes false through to
                // connectToServer.
                EventHelper.connectToServer(this.activity, false);
                return a.g_2.c;
            }
        }
    }
}
