/*
 * AbstractBase subtype holding a required text and two flags; checkNotNullParameter rejects a null
 * text.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class NamedText extends AbstractBase {

    public final String text;
    public final boolean flagB;
    public final boolean flagC;

    public NamedText(String text, boolean flagB, boolean flagC) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.flagB = flagB;
        this.flagC = flagC;
    }
}
