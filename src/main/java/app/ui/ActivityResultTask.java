/*
 * Wraps one onActivityResult call as a Task so it can run later. execute passes the three stored
 * values through unchanged and returns Unit.INSTANCE.
 */
package app.ui;

import android.content.Intent;

import a.Unit;
import l.Task;

// Forwards an activity result to the activity.
  public final class ActivityResultTask implements Task {
    public final HostActivity activity; 
		public final int requestCode, resultCode; public final Intent data;

    public ActivityResultTask(HostActivity a, int rq, int rc, Intent d) { this.activity=a; this.requestCode=rq; this.resultCode=rc; this.data=d;}
    @Override
    public final Object execute() { 
			activity.onActivityResult(requestCode, resultCode, data); 
		return Unit.INSTANCE; }
  }
