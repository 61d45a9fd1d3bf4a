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

    /**
     * @param s Version as {@code major.minor.maintenance[-build]}.
     * @return Version.
     */
    public static GridProductVersion fromString(String s) {
        int idx = s.indexOf('-');

        String ver = idx < 0 ? s : s.substring(0, idx);

        long build = 0;

        if (idx >= 0)
            try {
                build = Long.parseLong(s.substring(idx + 1).replaceAll("[^0-9]", ""));
            }
            catch (NumberFormatException ignored) {
                // No build number.
            }

        return new GridProductVersion(ver, build, null);
    }

    /** @return Version number parts (major, minor, maintenance). */
    private int[] parts() {
        String[] ss = ver.split("[^0-9]+");

        int[] res = new int[3];

        for (int i = 0; i < res.length && i < ss.length; i++)
            res[i] = ss[i].isEmpty() ? 0 : Integer.parseInt(ss[i]);

        return res;
    }

    /** Compares by major, minor and maintenance version. */
    @Override public int compareTo(GridProductVersion o) {
        int[] a = parts(), b = o.parts();

        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i])
                return Integer.compare(a[i], b[i]);

        return 0;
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
