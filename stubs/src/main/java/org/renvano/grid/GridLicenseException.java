/* Stand-in for the grid kernel's licence exception: a message and a short message for the GUI. */
package org.renvano.grid;

import org.jetbrains.annotations.Nullable;

public class GridLicenseException extends GridException {
    /** Short message. */
    private final String shortMsg;

    public GridLicenseException(String msg, @Nullable String shortMsg) {
        this(msg, shortMsg, null);
    }

    public GridLicenseException(String msg, @Nullable String shortMsg, @Nullable Throwable cause) {
        super(msg, cause);

        this.shortMsg = shortMsg;
    }

    /** @return Short message or {@code null}. */
    @Nullable public String shortMessage() {
        return shortMsg;
    }
}
