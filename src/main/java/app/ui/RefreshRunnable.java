/*
 * Keeps a refresh loop going on a Handler by posting itself again after each run.
 */
package app.ui;

import android.os.Handler;

import l.Task;
import m.BoolRef;
import m.Checks;
import m.Holder;

// Runs the refresh action and repeats it every minute while running is set.
    public final class RefreshRunnable implements Runnable {
    	public final BoolRef running; public final Holder refreshAction; public final Handler handler; 

      public RefreshRunnable(BoolRef run, Holder ref, Handler hn) { this.running=run; this.refreshAction=ref; this.handler=hn;}
			/**
			 * Clearing running stops the loop at the next tick, because that run does nothing and
			 * posts nothing further. An unset refreshAction fails through
			 * Checks.throwUninitialized before any refresh runs.
			 */
			@Override
			public final void run() { if(running.value) { Object action = refreshAction.value; if (action == null) { Checks.throwUninitialized("refresh"); throw null; } ((Task)action).execute(); handler.postDelayed(this, 60_000L); }}
    }
