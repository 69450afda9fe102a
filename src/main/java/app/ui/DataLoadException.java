/*
 * An IOException that carries only a message string.
 */
package app.ui;

import java.io.IOException;

public final class DataLoadException extends IOException {
    public DataLoadException(final String s) {
        super(s);
    }
}
