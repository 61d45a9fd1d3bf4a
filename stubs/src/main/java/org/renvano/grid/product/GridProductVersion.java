/* Stand-in for the grid kernel's product version. */
package org.renvano.grid.product;

import java.io.Serializable;
import java.util.Date;

public class GridProductVersion implements Serializable, Comparable<GridProductVersion> {
    private final String ver;

    private final long build;

    private final Date releaseDate;

    public GridProductVersion(String ver, long build, Date releaseDate) {
        this.ver = ver;
        this.build = build;
        this.releaseDate = releaseDate;
    }

    /** @param ver Version as "major.minor.maintenance[-build]". */
    public static GridProductVersion fromString(String ver) {
        int dash = ver.indexOf('-');

        return dash < 0 ? new GridProductVersion(ver, 0, null) :
            new GridProductVersion(ver.substring(0, dash), Long.parseLong(ver.substring(dash + 1)), null);
    }

    /** Compares the version numbers part by part, then the builds. */
    @Override public int compareTo(GridProductVersion o) {
        String[] a = ver.split("\\.");
        String[] b = o.ver.split("\\.");

        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int res = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);

            if (res != 0)
                return res;
        }

        return Long.compare(build, o.build);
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

    /**
     * @param major Major version.
     * @param minor Minor version.
     * @param maintenance Maintenance version.
     * @param revTs Revision timestamp.
     * @param revHash Revision hash, {@code null} if unknown.
     */
    public GridProductVersion(int major, int minor, int maintenance, long revTs, byte[] revHash) {
        this(major + "." + minor + "." + maintenance, revTs, revTs > 0 ? new Date(revTs) : null);
    }

    /** @return Version number parts (major, minor, maintenance). */
    private int[] parts() {
        String[] ss = ver.split("[^0-9]+");

        int[] res = new int[3];

        for (int i = 0; i < res.length && i < ss.length; i++)
            res[i] = ss[i].isEmpty() ? 0 : Integer.parseInt(ss[i]);

        return res;
    }
}
