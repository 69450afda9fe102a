/*
 * Task that loads the bundled data on demand. Mode 0 returns whatever EventUtils.loadDataJson
 * produces, and any other mode opens the raw "data.json" asset.
 */
package app.ui;

import android.content.Context;

import java.io.InputStream;

import functions.Task;
import runtime.Checks;

public final class AssetLoader implements Task {
    public final int mode;
    public final Context context;

    public AssetLoader(Context context, int index) {
        this.mode = index;
        this.context = context;
    }

    @Override
    public final Object call() {
        try {
            switch (this.mode) {
                case 0:
                    return EventUtils.loadDataJson(this.context);
                default:
                    // The stream is returned open, so the caller owns it and must close it.
                    InputStream stream = this.context.getAssets().open("data.json");
                    Checks.requireValue(stream, "open(...)");
                    return stream;
            }
        } catch (Throwable undeclared) {
            // Failures such as a missing asset leave call() unchanged through rethrow, without
            // being wrapped.
            throw rethrow(undeclared);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
