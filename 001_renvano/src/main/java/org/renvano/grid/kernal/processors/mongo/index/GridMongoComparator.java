package org.renvano.grid.kernal.processors.mongo.index;

import java.util.Comparator;

import org.renvano.grid.kernal.processors.mongo.document.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;

/**
 * Mongo search keys comparator.
 */
public class GridMongoComparator implements Comparator<GridMongoSearchKey> {
    /** Reverse flags. */
    private final boolean[] reverse;

    /** Flag indicating if {@link GridMongoValueAdapter#NO_VALUE} should be interpreted as
     * {@link GridMongoValueAdapter#VALUE_NULL}. */
    private final boolean noValAsNull;

    /**
     * Constructor.
     * @param reverse Reverse flags.
     * @param noValAsNull Flag indicating if {@link GridMongoValueAdapter#NO_VALUE} should be interpreted as
     * {@link GridMongoValueAdapter#VALUE_NULL}.
     */
    public GridMongoComparator(boolean[] reverse, boolean noValAsNull) {
        this.reverse = reverse;
        this.noValAsNull = noValAsNull;
    }

    /** {@inheritDoc} */
    @Override public int compare(GridMongoSearchKey o1, GridMongoSearchKey o2) {
        // Both keys must have the same number of fields, and reverse must hold at least that many
        // flags.
        assert o1.fields() == o2.fields();

        int size = o1.fields();

        for (int i = 0; i < size; i++) {
            Comparable<GridMongoValue> v1 = o1.comparableValue(i);
            GridMongoValue v2 = o2.fieldValue(i);

            // This is an identity check, so only the shared NO_VALUE instance is mapped. A missing
            // field then sorts with nulls.
            if (v1 == GridMongoValueAdapter.NO_VALUE && noValAsNull)
                v1 = GridMongoValueAdapter.VALUE_NULL;

            if (v2 == GridMongoValueAdapter.NO_VALUE && noValAsNull)
                v2 = GridMongoValueAdapter.VALUE_NULL;

            int res = v1.compareTo(v2);

            if (res != 0) {
                // Returns ±1 instead of -res so that an Integer.MIN_VALUE result cannot overflow
                // when reversed.
                if (reverse[i])
                    return res < 0 ? 1 : -1;
                else
                    return res;
            }
        }

        // All fields compared equal.
        return 0;
    }
}
