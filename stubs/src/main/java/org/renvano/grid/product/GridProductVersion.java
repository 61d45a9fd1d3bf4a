/* Stand-in for the grid kernel's product version. */
package org.renvano.grid.product;

import java.io.Serializable;
import java.util.Date;

public class GridProductVersion implements Serializable {
    private final String ver;

    private final long build;

    private final Date releaseDate;

    public GridProductVersion(String ver, long build, Date releaseDate) {
        this.ver = ver;
        this.build = build;
        this.releaseDate = releaseDate;
    }

    public Date releaseDate() {
        return releaseDate;
    }

    public long revisionTimestamp() {
        return build;
    }

    @Override public String toString() {
        return ver + '-' + build;
    }
}
