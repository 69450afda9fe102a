package app.ui;

import android.view.View;

public final class ClickHandler2 implements View.OnClickListener {
    public final a.b_2 pair;
    public final int kind;

    public ClickHandler2(a.b_2 pair, int i) {
        this.kind = i;
        this.pair = pair;
    }

    @Override
    public final void onClick(View view) {
        // Both branches make the same call, so kind does not change the behaviour.
        switch (Integer.valueOf(kind)) {
            case 0: {
                l.a_2 callback = (l.a_2) pair.b;
                callback.b();
                return;
            }
            default: {
                ((l.a_2) pair.b).b();
                return;
            }
        }
    }
}
