package org.renvano.grid.kernal.processors.mongo.filter;

import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;

/**
 * Marks filter that has single field value like equals filter, less/great filters, etc.
 */
public interface GridMongoSingleValueFilter {
    /**
     * Gets Mongo value for this filter.
     *
     * @return Value.
     */
    public GridMongoValueAdapter value();
}
