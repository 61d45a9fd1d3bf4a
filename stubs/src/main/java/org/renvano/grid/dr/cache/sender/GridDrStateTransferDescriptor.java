/* Stand-in for the grid kernel's description of a running state transfer (public DR API). */
package org.renvano.grid.dr.cache.sender;

import java.io.Serializable;
import java.util.Collection;
import org.renvano.grid.GridUuid;

public class GridDrStateTransferDescriptor implements Serializable {
    private final GridUuid id;
    private final Collection<Byte> dataCenterIds;

    public GridDrStateTransferDescriptor(GridUuid id, Collection<Byte> dataCenterIds) {
        this.id = id;
        this.dataCenterIds = dataCenterIds;
    }

    public GridUuid id() { return id; }

    public Collection<Byte> dataCenterIds() { return dataCenterIds; }

    @Override public String toString() { return "GridDrStateTransferDescriptor [id=" + id + ", dataCenterIds=" + dataCenterIds + ']'; }
}
