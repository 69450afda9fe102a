/*
 * Runnable that performs one UI action on the main activity, chosen by kind. Kinds 1–4, 6 and 8
 * always re-render through AppUtils.renderScreen. Kind 0 hides the progress box, kind 9 resets the
 * screen, and kind 5 and the default kinds render only under a condition. Kind 7 logs out and then
 * posts kind 8 to the activity's mainHandler, so the toast and re-render run on that handler.
 */
package app.ui;

import org.json.JSONObject;

public final class DelayedTask implements Runnable {

    public final int kind;
    public final MainActivity host;

    public DelayedTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.host = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // While showToast is set, the box stays as it is. 8 is View.GONE.
                if (!this.host.showToast) {
                    this.host.getProgressBox().setVisibility(8);
                    return;
                }
                return;
            case 1:
                AppUtils.renderScreen(this.host, null);
                return;
            case 2:
                AppUtils.renderScreen(this.host, null);
                return;
            case 3:
                AppUtils.renderScreen(this.host, null);
                return;
            case 4:
                AppUtils.renderScreen(this.host, null);
                return;
            case 5:
                // Renders only when both restoredFlag and cityPickerOpen are set.
                if (this.host.restoredFlag && this.host.cityPickerOpen) {
                    AppUtils.renderScreen(this.host, null);
                    return;
                }
                return;
            case 6:
                AppUtils.renderScreen(this.host, null);
                return;
            case 7:
                {
                    AccountSync account = AccountSync.INSTANCE;
                    MainActivity ctx = this.host;
                    m.g_2.e(ctx, "ctx");
                    // The token is read before the stored account is replaced. The logout request
                    // is skipped when u.i_2.F(token) is true.
                    String token = AccountSync.loadAccount(ctx).optString("token");
                    try {
                        m.g_2.b(token);
                        if (!u.i_2.F(token)) {
                            AccountSync.sendRequest("POST", "/abmelden", token, new JSONObject());
                        }
                    } catch (Exception e) {
                        // The local account is cleared even if the logout request fails.
                    }
                    // The account is saved as an empty JSONObject whether or not the request
                    // succeeded.
                    account.saveAccount(ctx, new JSONObject());
                    ctx.mainHandler.post(new DelayedTask(ctx, 8));
                    return;
                }
            case 8:
                EventHelper.showToast(this.host, EventHelper.formatText("Abgemeldet"));
                AppUtils.renderScreen(this.host, null);
                return;
            case 9:
                // Skips the reset when the activity is destroyed, not yet initialized, or
                // currently showing a tour.
                if (!this.host.isDestroyed() && this.host.initialized && this.host.tourView == null) {
                    AppUtils.resetScreen(this.host);
                    return;
                }
                return;
            default:
                // Every kind outside 0–9 lands here and renders only while AppUtils.cache is null.
                if (AppUtils.cache == null) {
                    AppUtils.renderScreen(this.host, null);
                    return;
                }
                return;
        }
    }
}
