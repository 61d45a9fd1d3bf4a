package org.renvano.grid.mongo.store;

import java.util.Collection;

import com.mongodb.DBObject;
import org.renvano.grid.GridException;
import org.renvano.grid.mongo.GridMongoCursor;
import org.renvano.grid.mongo.GridMongoIndexInfo;
import org.jetbrains.annotations.Nullable;

/**
 * Collection of an external Mongo store.
 */
public interface GridMongoStoreCollection {
    /**
     * @return Number of documents.
     * @throws GridException If failed.
     */
    public int count() throws GridException;

    /**
     * @param qry Query.
     * @param sort Sort order.
     * @param skip Documents to skip.
     * @param limit Maximum number of documents.
     * @return Cursor over matching documents.
     * @throws GridException If failed.
     */
    public GridMongoCursor<DBObject> find(DBObject qry, DBObject sort, int skip, int limit) throws GridException;

    /**
     * @return Indexes of the collection.
     * @throws GridException If failed.
     */
    public Collection<GridMongoIndexInfo> indexes() throws GridException;

    /**
     * @return Index the collection is sharded by, or {@code null} for {@code _id}.
     * @throws GridException If failed.
     */
    @Nullable public GridMongoIndexInfo shardIndex() throws GridException;
}
