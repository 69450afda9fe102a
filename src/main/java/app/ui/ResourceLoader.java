/*
 * Produces one of two resources on demand through b. Kind 0 gives EventHelper's launcher package
 * list, and any other kind gives an open stream on the data.json asset.
 */
package app.ui;

import android.content.Context;

import java.io.InputStream;

public final class ResourceLoader implements l.a_2 {
    public final int kind;
    public final Context context;

    public ResourceLoader(final Context context, final int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object b() {
        try {
            switch (this.kind) {
                default: {
                    // The caller receives the open stream and must close it.
                    final InputStream open = this.context.getAssets().open("data.json");
                    m.g_2.d(open, "open(...)");
                    return open;
                }
                case 0: {
                    return EventHelper.getLauncherPackages(this.context);
                }
            }
        }
        catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable, such as an IOException from
        // open, escapes b unchanged.
        throw (T) thrown;
    }
}
