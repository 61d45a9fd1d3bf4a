/* Stand-in for the grid kernel's DR status of a sender cache (paused or not, and why) (public DR API). */
package org.renvano.grid.dr.cache.sender;

import java.io.Serializable;

public class GridDrStatus implements Serializable {
    public static final GridDrStatus NOT_PAUSED = new GridDrStatus(null, null);

    private final GridDrPauseReason reason;
    private final String err;

    public GridDrStatus(GridDrPauseReason reason, String err) {
        this.reason = reason;
        this.err = err;
    }

    public boolean paused() { return reason != null; }

    public GridDrPauseReason reason() { return reason; }

    public String error() { return err; }

    @Override public String toString() { return "GridDrStatus [reason=" + reason + ", err=" + err + ']'; }
}
