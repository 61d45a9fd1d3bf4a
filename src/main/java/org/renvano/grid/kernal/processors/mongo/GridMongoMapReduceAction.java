/*
 * Map-reduce output actions; fromOrdinal turns a byte back into a constant, returning null for any
 * byte outside 0 to 2.
 */
package org.renvano.grid.kernal.processors.mongo;

import org.jetbrains.annotations.Nullable;

public enum GridMongoMapReduceAction {
    REPLACE,

    MERGE,

    REDUCE;

    private static final GridMongoMapReduceAction[] VALS = values();

    @Nullable
    public static GridMongoMapReduceAction fromOrdinal(byte ord) {
        return ord >= 0 && ord < VALS.length ? VALS[ord] : null;
    }
}
