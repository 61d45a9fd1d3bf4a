package org.renvano.grid.kernal.processors.mongo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.typedef.C1;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Sort order.
 */
public class GridMongoSortOrder {
    /** Fields. */
    private final GridMongoByteBuffer[] fields;

    /** Sort order. */
    private final boolean[] order;

    /**
     * Constructor.
     *
     * @param fields Mongo fields to sort on.
     * @param order Order.
     */
    public GridMongoSortOrder(GridMongoByteBuffer[] fields, @Nullable boolean[] order) {
        // A null order means the order is undefined; a non-null order must give exactly one
        // direction per field, and readFrom relies on that.
        assert fields != null;
        assert order == null || fields.length == order.length;

        this.fields = fields;
        this.order = order;
    }

    /**
     * @param path Path to field.
     * @return Index in sort order.
     */
    public int indexOfPath(GridMongoByteBuffer path) {
        for (int i = 0; i < fields.length; i++) {
            // The first match wins, so if a path appears twice its earliest index is returned.
            if (path.equals(fields[i]))
                return i;
        }

        // -1 means the path is not one of the sort fields.
        return -1;
    }

    /**
     * @return Number of sortable fields.
     */
    public int fieldsNumber() {
        return fields.length;
    }

    /** @return Fields to sort on. */
    public GridMongoByteBuffer[] fields() {
        // Returns the internal array itself, so changes made by a caller affect this sort order.
        return fields;
    }

    /** @return Sort order. Can be null, if order is undefined. */
    @Nullable public boolean[] order() {
        return order;
    }

    /**
     * Writes this instance to output.
     *
     * @param out Output.
     * @throws IOException in case of any error.
     */
    public void writeTo(DataOutput out) throws IOException {
        // Layout: field count, each field, a presence flag, then one boolean per field if the flag
        // is set. readFrom reads in exactly this order.
        out.writeInt(fields.length);

        for (GridMongoByteBuffer f : fields)
            f.writeTo(out);

        // The flag lets a null order come back as null rather than as an array of false values.
        out.writeBoolean(order != null);

        if (order != null) {
            for (boolean o : order)
                out.writeBoolean(o);
        }
    }

    /**
     * Reads and creates instance of this class from input.
     *
     * @param in Reader.
     * @return SortOrder instance.
     * @throws IOException in case of any error.
     */
    public static GridMongoSortOrder readFrom(DataInput in) throws IOException {
        int fieldsNum = in.readInt();

        GridMongoByteBuffer[] sortFields = new GridMongoByteBuffer[fieldsNum];

        for (int i = 0; i < fieldsNum; i++)
            sortFields[i] = GridMongoByteBuffer.readFrom(in);

        boolean[] sortOrder = null;

        if (in.readBoolean()) {
            // Sized by the field count, which keeps the constructor's length assertion true.
            sortOrder = new boolean[fieldsNum];

            for (int i = 0; i < fieldsNum; i++)
                sortOrder[i] = in.readBoolean();
        }

        return new GridMongoSortOrder(sortFields, sortOrder);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoSortOrder.class, this, "fields", F.viewReadOnly(F.asList(fields), new C1<GridMongoByteBuffer, Object>() {
            @Override
            public Object apply(GridMongoByteBuffer e) {
                return GridMongoUtil.string(e.toArray());
            }
        }), "order", Arrays.toString(order));
    }
}
