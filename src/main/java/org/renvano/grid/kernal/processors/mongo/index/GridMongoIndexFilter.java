package org.renvano.grid.kernal.processors.mongo.index;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;

/**
 * Index filter that holds index and cost.
 */
public abstract class GridMongoIndexFilter implements Comparable<GridMongoIndexFilter> {
    /** Index. */
    private final GridMongoIndex idx;

    /** Filter. */
    private GridMongoFilter fltr;

    /** Cost. */
    private final double cost;

    /**
     * Constructor.
     *
     * @param idx Index that this filter will use.
     * @param fltr Original filter.
     * @param cost Cost.
     */
    protected GridMongoIndexFilter(GridMongoIndex idx, GridMongoFilter fltr, double cost) {
        this.idx = idx;
        // This is the filter returned by rewriteFilter.
        this.fltr = fltr;
        this.cost = cost;
    }

    /**
     * Gets cost associated with execution of this filter on associated index.
     *
     * @return Cost.
     */
    public double cost() {
        return cost;
    }

    /**
     * Gets rewritten filter.
     *
     * @return Rewritten filter.
     */
    public GridMongoFilter rewriteFilter() {
        return fltr;
    }

    /**
     * @return Index.
     */
    public GridMongoIndex index() {
        return idx;
    }

    /**
     * Gets whether sort is applied.
     *
     * @return If sort applied.
     */
    public abstract boolean sort();

    /**
     * Explain.
     *
     * @return Explain document.
     */
    public abstract GridMongoDocument explain();

    /** {@inheritDoc} */
    @Override public int compareTo(GridMongoIndexFilter o) {
        // Cheaper filters sort first, and equal costs compare as 0.
        return cost > o.cost ? 1 : cost == o.cost ? 0 : -1;
    }
}
