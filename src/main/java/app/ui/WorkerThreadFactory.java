/*
 * Creates daemon worker threads for the globe, named by mode. Mode 0 gives globus-kacheln threads
 * with the creating thread's priority, and any other mode gives globus-vorladen threads at the
 * lowest priority.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    public final int mode;

    public WorkerThreadFactory(final int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        switch (this.mode) {
            default: {
                final Thread thread = new Thread(runnable, "globus-vorladen");
                // Daemon threads do not keep the process alive when only these workers remain.
                thread.setDaemon(true);
                thread.setPriority(1);
                return thread;
            }
            case 0: {
                final Thread thread2 = new Thread(runnable, "globus-kacheln");
                thread2.setDaemon(true);
                return thread2;
            }
        }
    }
}
