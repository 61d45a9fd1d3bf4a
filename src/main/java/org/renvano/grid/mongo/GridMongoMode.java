package org.renvano.grid.mongo;

import org.jetbrains.annotations.Nullable;

/**
 * Mode of operation for MongoDB emulation.
 */
public enum GridMongoMode {
    /**
     * In this mode all data is persisted ONLY in primary store (RenvaNo cache).
     */
    PRIMARY,

    /**
     * In this mode all data is persisted ONLY in secondary store (MongoDB).
     */
    PROXY,

    /**
     * In this mode all data is persisted in primary (RenvaNo cache) and proxied
     * to secondary store for backup (MongoDB).
     */
    DUAL;

    /** Enum values. */
    private static final GridMongoMode[] VALS = values();

    /**
     * Gets mode by ordinal.
     *
     * @param ord Ordinal.
     * @return Mode or {@code null} in case ordinal is out of bounds.
     */
    @Nullable public static GridMongoMode fromOrdinal(int ord) {
        // The lookup goes by declaration order, so reordering the constants changes what stored
        // ordinals mean. For example, 2 gives DUAL, while 3 or -1 gives null instead of throwing.
        return (ord >= 0 && ord < VALS.length) ? VALS[ord] : null;
    }
}
