package org.renvano.grid.mongo;

import java.util.List;

/**
 * Information about index.
 */
public interface GridMongoIndexInfo {
    /**
     * Gets paths to document fields of the index.
     *
     * @return Field paths.
     */
    public List<String> paths();

    /**
     * Gets reversion flags of the index fields, one per path.
     *
     * @return Field reversions.
     */
    public boolean[] reverse();

    /**
     * @return {@code True} in case index has unique constraint, {@code false} in other case.
     */
    public boolean unique();

    /**
     * @return {@code True} in case index ignores nulls, {@code false} in other case.
     */
    public boolean sparse();
}
