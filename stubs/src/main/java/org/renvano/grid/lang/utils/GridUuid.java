/* Stand-in: the older name of org.renvano.grid.GridUuid. */
package org.renvano.grid.lang.utils;

import java.util.UUID;

public class GridUuid extends org.renvano.grid.GridUuid {
    public GridUuid(UUID gid, long locId) {
        super(gid, locId);
    }

    /** @return New unique id. */
    public static GridUuid randomUuid() {
        org.renvano.grid.GridUuid id = org.renvano.grid.GridUuid.randomUuid();

        return new GridUuid(id.globalId(), id.localId());
    }
}
