package org.renvano.grid.kernal.processors.mongo.aggregates;

import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;

/**
 * Aggregate aware of sort order.
 */
public interface GridMongoSortAware {
    /**
     * Returns sort order if any.
     *
     * @return Sort order.
     */
    public GridMongoSortOrder sortOrder();

    /**
     * Returns true if result is ordered by all fields of sort, false otherwise.
     *
     * @return True is order is important.
     */
    public boolean fieldsOrderImportant();

    /**
     * Sets "input sorted" flag.
     *
     * @param inputSorted Flag value.
     */
    public void inputSorted(boolean inputSorted);

    /**
     * Returns "input sorted" flag.
     *
     * @return {@code True} if input is sorted by given sort, otherwise {@code false}.
     */
    public boolean inputSorted();
}
