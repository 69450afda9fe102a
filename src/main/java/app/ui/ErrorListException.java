/*
 * An IOException that keeps a list of errors together with two flags, partial and retryable, which
 * are only stored here.
 */
package app.ui;

import java.io.IOException;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class ErrorListException extends IOException {
    public final boolean partial;
    public final ArrayList errors;
    public final boolean retryable;

    public ErrorListException(ArrayList errors, boolean partial, boolean retryable) {
        // The message joins the errors one per line, and a limit of -1 means the list is never
        // truncated.
        super(CollectionsKt.joinToString(errors, "\n", "", "", -1, "...", null));
        this.errors = errors;
        this.partial = partial;
        this.retryable = retryable;
    }
}
