package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.typedef.internal.S;

/**
 * Collection name representation. Two forms of namespace are used:
 * <ul>
 *     <li>
 *         Raw namespace without ID. This is used during all basic operations and is the only form
 *         accessible by external user.
 *     </li>
 *     <li>
 *         Namespace with ID. This form marks a dropped collection.
 *     </li>
 * </ul>
 */
public class GridMongoNamespaceKey implements Externalizable {
    /** UTF-8 encoded string containing full collection name. */
    private byte[] bytes;

    /** Optional collection ID. */
    private long colId;

    /**
     * Empty constructor required for {@link Externalizable}.
     */
    public GridMongoNamespaceKey() {}

    /**
     * Creates alias for raw namespace without ID.
     *
     * @param bytes UTF-8 encoded string with full collection name.
     * @throws GridException If namespace is 123 bytes or longer.
     */
    public GridMongoNamespaceKey(byte[] bytes) throws GridException {
        // -1 marks the live form of the namespace.
        this(bytes, -1);
    }

    /**
     * Creates alias for raw namespace with ID.
     *
     * @param bytes UTF-8 encoded string with full collection name.
     * @param colId Collection ID.
     * @throws GridException If namespace is 123 bytes or longer.
     */
    public GridMongoNamespaceKey(byte[] bytes, long colId) throws GridException {
        // The limit keeps the length under 127. writeExternal can then store it in one byte, and
        // readExternal reads it back as a non-negative signed byte.
        if (bytes.length >= 123)
            throw new GridMongoException("Namespace is too long: " + GridMongoUtil.string(bytes));

        this.bytes = bytes;
        this.colId = colId;
    }

    /**
     * @return UTF-8 encoded string with full collection name.
     */
    public byte[] name() {
        return bytes;
    }

    /**
     * @return {@code true} if dropped.
     */
    public boolean deleted() {
        // -1 is the live marker. Any other value, including 0, marks a dropped collection.
        return colId != -1;
    }

    /**
     * @return Optional collection ID.
     */
    public long collectionId() {
        return colId;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GridMongoNamespaceKey namespace = (GridMongoNamespaceKey)o;

        // Name and ID both take part in equality, so a live key and the dropped key of the same
        // collection are separate cache entries.
        return Arrays.equals(bytes, namespace.bytes) && colId == namespace.colId;
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return (int)(31 * colId + Arrays.hashCode(bytes));
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(bytes.length);
        out.write(bytes);
        out.writeLong(colId);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // writeExternal stored the length as a single signed byte.
        int size = in.readByte();

        assert size < 123 : size;

        bytes = new byte[size];

        in.readFully(bytes);

        colId = in.readLong();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoNamespaceKey.class, this, "name", new String(bytes));
    }
}
