/*
 * Holds the arguments of one activity result and replays them into MainActivity.onActivityResult
 * when invoked, returning Unit.INSTANCE so it can be used as a Function0 whose value is ignored.
 */
package app.ui;

import android.content.Intent;

import a.Unit;
import l.Function0;

/** Reicht ein Activity-Ergebnis spaeter an MainActivity.onActivityResult weiter. */
public final class ActivityResultAction implements Function0 {
    public final Intent data;
    public final MainActivity activity;

    public final int requestCode;
    public final int resultCode;

    public ActivityResultAction(MainActivity activity, int requestCode, int resultCode, Intent data) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final Object invoke() {
        // Forwards the three stored values unchanged, so the activity sees them as they were when
        // this object was built.
        this.activity.onActivityResult(this.requestCode, this.resultCode, this.data);
        return Unit.INSTANCE;
    }
}
