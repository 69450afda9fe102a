/*
 * Keeps a refresh loop going on a Handler by posting itself again after each run.
 */
package app.ui;

import android.os.Handler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

// Runs the refresh action and repeats it every minute while running is set.
    public final class RefreshRunnable implements Runnable {
    	public final Ref.BooleanRef running; public final Ref.ObjectRef refreshAction; public final Handler handler; 

      public RefreshRunnable(Ref.BooleanRef run, Ref.ObjectRef ref, Handler hn) { this.running=run; this.refreshAction=ref; this.handler=hn;}
			/**
			 * Clearing running stops the loop at the next tick, because that run does nothing and
			 * posts nothing further. An unset refreshAction fails through
			 * Intrinsics.throwUninitializedPropertyAccessException before any refresh runs.
			 */
			@Override
			public final void run() { if(running.element) { Object action = refreshAction.element; if (action == null) { Intrinsics.throwUninitializedPropertyAccessException("refresh"); throw null; } ((Function0)action).invoke(); handler.postDelayed(this, 60_000L); }}
    }
