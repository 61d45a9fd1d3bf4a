/*
 * Holds a copy of the Mongo settings taken from a GridMongoConfiguration: the cache names, range
 * size, query page size and cursor timeout. It carries them through Java's Externalizable
 * mechanism. The fields are filled either by the configuration constructor or by readExternal
 * after the no-arg constructor. writeExternal and readExternal must handle the fields in the same
 * order.
 */
package org.renvano.grid.kernal.processors.mongo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import org.renvano.grid.mongo.GridMongoConfiguration;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.U;

public class GridMongoAttributes implements Externalizable {
    /** */
    private String metaCacheName;

    /** */
    private String dfltDataCacheName;

    /** */
    private int maxRangeSize;

    /** */
    private int pageSize;

    /** */
    private long cursorTimeout;

    /** */
    private Map<String,String> dataCacheNames;

    /**
     * Empty constructor required by {@link Externalizable}.
     */
    public GridMongoAttributes() {
        // No-op.
    }

    /** */
    public GridMongoAttributes(GridMongoConfiguration cfg) {
        // Scalar values and strings are read once here, so later changes to cfg do not reach this
        // object. The map is kept as whatever object getDataCacheNames returns.
        dataCacheNames = cfg.getDataCacheNames();
        dfltDataCacheName = cfg.getDefaultDataCacheName();
        maxRangeSize = cfg.getRangeSize();
        metaCacheName = cfg.getMetaCacheName();
        pageSize = cfg.getQueryPageSize();
        cursorTimeout = cfg.getCursorTimeout();
    }

    /**
     * @return The default data cache's name.
     */
    public String defaultDataCacheName() {
        return dfltDataCacheName;
    }

    /**
     * @return Data cache names.
     */
    public Map<String,String> dataCacheNames() {
        return dataCacheNames;
    }

    /**
     * @return The meta cache's name.
     */
    public String metaCacheName() {
        return metaCacheName;
    }

    /**
     * @return Max range size.
     */
    public int maxRangeSize() {
        return maxRangeSize;
    }

    /** */
    public int pageSize() {
        return pageSize;
    }

    /** */
    public long cursorTimeout() {
        return cursorTimeout;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Wire order is: map, default cache name, range size, meta cache name, page size, timeout.
        // readExternal reads the same sequence, so reordering or adding a field on one side only
        // would assign values to the wrong fields or break the stream.
        U.writeStringMap(out, dataCacheNames);
        U.writeString(out, dfltDataCacheName);
        out.writeInt(maxRangeSize);
        U.writeString(out, metaCacheName);
        out.writeInt(pageSize);
        // The timeout is written as a long, not an int, and must be read back with readLong.
        out.writeLong(cursorTimeout);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Mirrors writeExternal field by field and type by type.
        dataCacheNames = U.readStringMap(in);
        dfltDataCacheName = U.readString(in);
        maxRangeSize = in.readInt();
        metaCacheName = U.readString(in);
        pageSize = in.readInt();
        cursorTimeout = in.readLong();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoAttributes.class, this);
    }
}
