/*
 * Orders search keys field by field. Each field can have its own reversal flag, and a missing
 * value can optionally be treated as null.
 */
package org.renvano.grid.kernal.processors.mongo.index;

import java.util.Comparator;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;

/**
 *
 */
public class GridMongoComparator implements Comparator<GridMongoSearchKey> {
    /** */
    private final boolean[] reverse;

    /** */
    private final boolean noValAsNull;

    /**
     * @param reverse Reverse flags for each value in the key.
     * @param noValAsNull {@code True} if treat {@link GridMongoValueAdapter#NO_VALUE} as NULL.
     */
    public GridMongoComparator(boolean[] reverse, boolean noValAsNull) {
        this.reverse = reverse;
        this.noValAsNull = noValAsNull;
    }

    /** {@inheritDoc} */
    @Override public int compare(GridMongoSearchKey o1, GridMongoSearchKey o2) {
        // Both keys must have the same field count, and the reverse array must have at least that
        // many flags.
        assert o1.fields() == o2.fields();

        int size = o1.fields();

        for (int i = 0; i < size; i++) {
            Comparable<GridMongoValue> v1 = o1.comparableValue(i);
            GridMongoValue v2 = o2.fieldValue(i);

            // With the flag on, a document that lacks the field sorts alongside documents that
            // hold an explicit null.
            if (v1 == GridMongoValueAdapter.NO_VALUE && noValAsNull)
                v1 = GridMongoValueAdapter.VALUE_NULL;

            if (v2 == GridMongoValueAdapter.NO_VALUE && noValAsNull)
                v2 = GridMongoValueAdapter.VALUE_NULL;

            int res = v1.compareTo(v2);

            if (res != 0) {
                // The first differing field decides the order. For example, with fields (1,"a")
                // and (1,"b") and reverse {false,true}, field 1 gives a negative result that is
                // flipped to 1. Returning ±1 instead of negating the result avoids overflow on
                // Integer.MIN_VALUE.
                if (reverse[i])
                    return res < 0 ? 1 : -1;

                return res;
            }
        }
        return 0;
    }
}
