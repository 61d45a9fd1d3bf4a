/* Stand-in for the grid kernel's globally unique id: a node-scoped UUID plus a local counter. */
package org.renvano.grid;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class GridUuid implements Comparable<GridUuid>, Serializable {
    /** JVM-wide UUID part. */
    private static final UUID VM_ID = UUID.randomUUID();

    private static final AtomicLong cntGen = new AtomicLong(System.currentTimeMillis());

    private final UUID gid;

    private final long locId;

    public GridUuid(UUID gid, long locId) {
        this.gid = gid;
        this.locId = locId;
    }

    /** @return New unique id. */
    public static GridUuid randomUuid() {
        return new GridUuid(VM_ID, cntGen.incrementAndGet());
    }

    /** Parses the form made by {@link #toString()}. */
    public static GridUuid fromString(String s) {
        int idx = s.lastIndexOf('-');

        return new GridUuid(UUID.fromString(s.substring(0, idx)), Long.parseLong(s.substring(idx + 1), 16));
    }

    public UUID globalId() {
        return gid;
    }

    public long localId() {
        return locId;
    }

    @Override public int compareTo(GridUuid o) {
        int res = gid.compareTo(o.gid);

        return res != 0 ? res : Long.compare(locId, o.locId);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof GridUuid))
            return false;

        GridUuid u = (GridUuid)o;

        return locId == u.locId && gid.equals(u.gid);
    }

    @Override public int hashCode() {
        return 31 * gid.hashCode() + (int)(locId ^ (locId >>> 32));
    }

    /** @return Short form: the last eight characters of the global part and the local part. */
    public String shortString() {
        String g = gid.toString();

        return g.substring(g.length() - 8) + "-" + Long.toHexString(locId);
    }

    @Override public String toString() {
        return gid + "-" + Long.toHexString(locId);
    }
}
