package org.renvano.grid.kernal.processors.mongo.index;

import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;

/**
 * Filter rewritten to be applied to one specific index.
 */
public class GridMongoIndexFilter implements Comparable<GridMongoIndexFilter> {
    /** */
    private final GridMongoIndex idx;

    /** */
    private GridMongoFilter fltr;

    /** */
    private final double cost;

    /**
     * @param idx Index.
     * @param fltr Rewritten filter.
     * @param cost Cost.
     */
    public GridMongoIndexFilter(GridMongoIndex idx, GridMongoFilter fltr, double cost) {
        this.idx = idx;
        this.fltr = fltr;
        this.cost = cost;
    }

    /**
     * @return Query cost.
     */
    public double cost() {
        return cost;
    }

    /**
     * Rewrite current filter.
     *
     * @return Rewritten filter.
     */
    public GridMongoFilter rewriteFilter() {
        return fltr;
    }

    /**
     * @return Idx.
     */
    public GridMongoIndex index() {
        return idx;
    }

    /** {@inheritDoc} */
    @Override public int compareTo(GridMongoIndexFilter o) {
        // Filters are ordered by ascending cost. Equal costs compare as -1 in both directions, so
        // this never returns 0.
        return cost > o.cost ? 1 : -1;
    }
}
