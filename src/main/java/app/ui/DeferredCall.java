package app.ui;

import java.io.File;
import java.io.FileInputStream;

/**
 * Runs one of three deferred actions chosen by kind: opening a file, calling the refresh
 * callback, or toggling a pack item.
 */
public final class DeferredCall implements l.a_2 {
    public final int kind;
    public final Object target;

    public DeferredCall(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final Object b() {
        try {
            switch (this.kind) {
                case 0:
                    // Kind 0 opens a new stream that the caller owns and must close. A missing
                    // file's FileNotFoundException leaves unchanged.
                    return new FileInputStream((File) this.target);
                case 1:
                    Object refresh = ((m.m_2) this.target).b;
                    // Without a refresh callback this path never returns normally.
                    if (refresh != null) {
                        ((l.a_2) refresh).b();
                        return a.g_2.c;
                    }
                    m.g_2.g("refresh");
                    throw null;
                default:
                    PackItem packItem = (PackItem) this.target;
                    // Each call flips done, so two calls restore the original state.
                    packItem.done = !packItem.done;
                    return a.g_2.c;
            }
        } catch (Throwable thrown) {
            // Checked exceptions pass out unwrapped even though b() declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
