/*
 * Click listener that invokes the Function0 held as the second element of its Pair. The kind 0
 * case and the default case make the same call, so kind never changes the outcome and the first
 * element is not read.
 */
package app.ui;

import android.view.View;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

public final class ClickHandler2 implements View.OnClickListener {
    public final Pair pair;
    public final int kind;

    public ClickHandler2(Pair pair, int i) {
        this.kind = i;
        this.pair = pair;
    }

    @Override
    public final void onClick(View view) {
        switch (Integer.valueOf(kind)) {
            case 0: {
                Function0 callback = (Function0) pair.getSecond();
                callback.invoke();
                return;
            }
            default: {
                ((Function0) pair.getSecond()).invoke();
                return;
            }
        }
    }
}
