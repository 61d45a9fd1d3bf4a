package org.renvano.grid.mongo;

import java.util.Arrays;
import java.util.List;

import org.renvano.grid.typedef.internal.S;

/**
 * Information about index.
 */
public class GridMongoIndexInfoAdapter implements GridMongoIndexInfo {
    private final List<String> paths;

    private final boolean[] reverse;

    private final boolean unique;

    private boolean sparse;

    /**
     * Constructor.
     *
     * @param paths Paths to document fields of the index.
     * @param reverse An array of field reversions.
     * @param unique Uniqueness constraint of the index.
     * @param sparse {@code True} if index isn't built for the documents that have null fields.
     */
    public GridMongoIndexInfoAdapter(List<String> paths, boolean[] reverse, boolean unique, boolean sparse) {
        // One reverse flag per path. This is checked only when assertions are enabled, so a
        // mismatch otherwise passes silently.
        assert paths.size() == reverse.length;

        // Both the list and the array are kept without copying, so callers must not change them
        // after construction.
        this.paths = paths;
        this.reverse = reverse;
        this.unique = unique;
        this.sparse = sparse;
    }

    /** {@inheritDoc} */
    @Override public List<String> paths() {
        return paths;
    }

    /** {@inheritDoc} */
    @Override public boolean[] reverse() {
        return reverse;
    }

    /** {@inheritDoc} */
    @Override public boolean unique() {
        return unique;
    }

    /** {@inheritDoc} */
    @Override public boolean sparse() {
        return sparse;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof GridMongoIndexInfoAdapter))
            return false;

        GridMongoIndexInfoAdapter that = (GridMongoIndexInfoAdapter)o;

        // Only paths and reverse flags take part. Two indexes differing only in the unique or
        // sparse flag compare equal.
        return paths.equals(that.paths) && Arrays.equals(reverse, that.reverse);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Uses the same two fields as equals, keeping the two methods consistent.
        int res = paths.hashCode();

        res = 31 * res + Arrays.hashCode(reverse);

        return res;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // For paths a and b this builds "[a, b]".
        StringBuilder pathsStr = new StringBuilder("[");

        int idx = 0;

        for (String path : paths) {
            pathsStr.append(path);

            if (idx < paths.size() - 1)
                pathsStr.append(", ");
            else
                pathsStr.append(']');

            idx++;
        }

        if (paths.isEmpty())
            pathsStr.append(']');

        return S.toString(GridMongoIndexInfoAdapter.class, this,
            "paths", pathsStr,
            "reverse", Arrays.toString(reverse));
    }
}
