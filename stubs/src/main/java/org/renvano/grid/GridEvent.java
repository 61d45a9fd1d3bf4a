/* Stand-in for the grid kernel's event (the older name; org.renvano.grid.events.GridEvent extends it). */
package org.renvano.grid;

import java.io.Serializable;
import java.util.UUID;

public interface GridEvent extends Comparable<GridEvent>, Serializable {
    public GridUuid id();

    public long localOrder();

    public UUID nodeId();

    public GridNode node();

    public String message();

    public int type();

    public String name();

    public long timestamp();

    public String shortDisplay();
}
