/*
 * Implements the public GridMongo API on top of a GridMongoContext. It provides configuration
 * access, metrics assembly and reset, range listings per collection or per database, and mapping a
 * range to nodes. metrics() combines three sources: thread-pool figures, execution metrics from
 * the server, and document counts summed from range metadata. It merges them into per-database
 * records keyed by the database-name bytes. Range listings turn range metadata into
 * GridMongoRangeImpl objects through a read-only view.
 */
package org.renvano.grid.kernal.processors.mongo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.renvano.grid.GridException;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoRangeMetadata;
import org.renvano.grid.kernal.processors.mongo.server.GridMongoExecutionMetricsAdapter;
import org.renvano.grid.lang.GridPair;
import org.renvano.grid.mongo.GridMongo;
import org.renvano.grid.mongo.GridMongoConfiguration;
import org.renvano.grid.mongo.GridMongoMetrics;
import org.renvano.grid.mongo.GridMongoRange;
import org.renvano.grid.typedef.C1;
import org.renvano.grid.typedef.F;
import org.jetbrains.annotations.Nullable;

/**
 * Mongo implementation.
 */
public class GridMongoImpl implements GridMongo {
    /** */
    private final GridMongoContext ctx;

    /**
     * For internal use only.
     *
     * @param ctx Internal context.
     */
    public GridMongoImpl(GridMongoContext ctx) {
        this.ctx = ctx;
    }

    /** {@inheritDoc} */
    @Override public GridMongoConfiguration configuration() {
        return ctx.config();
    }

    /** {@inheritDoc} */
    @Override public GridMongoMetrics metrics() throws GridException {
        // Get thread metrics.
        int active = -1;
        int idle = -1;

        ExecutorService exec = ctx.kernal().config().getExecutorService();

        // Both counts stay -1 unless the kernal executor is a ThreadPoolExecutor. The value passed
        // on as idle is the number of tasks waiting in the pool's queue.
        if (exec instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor)exec;

            active = pool.getActiveCount();

            idle = pool.getQueue().size();
        }

        // Get execution metrics for live and dropped databases.
        GridPair<Map<GridMongoByteBuffer,GridMongoExecutionMetricsAdapter>> execMetrics = ctx.server().metrics();

        // Create result metrics (live and dropped databases).
        Map<GridMongoByteBuffer,GridMongoDatabaseMetricsAdapter> dbMetricsMap = new HashMap<>();

        // Get all live metadata.
        for (GridMongoCollectionMetadata col : ctx.meta().liveCollections(null)) {
            // Sums range sizes, skipping sizes of zero or less. For example, sizes 5, -1 and 3
            // give 8. A collection without a range map counts 0.
            int docs = 0;

            if (col.rangeMap() != null) {
                for (GridMongoRangeMetadata range : col.rangeMap().ranges()) {
                    int size = range.size();

                    if (size > 0)
                        docs += size;
                }
            }

            int idxs = col.indices().size();

            // Live execution metrics (get1) are looked up by the full collection name. The lookup
            // yields null when the server has no entry for that collection.
            addAliveCollection(col.name(), docs, idxs, execMetrics.get1().get(GridMongoByteBuffer.wrap(col.name())),
                dbMetricsMap);
        }

        // Add dropped metrics.
        for (Map.Entry<GridMongoByteBuffer,GridMongoExecutionMetricsAdapter> e : execMetrics.get2().entrySet()) {
            // Each get2 key is used directly as a database key. It either reuses the record built
            // from live collections or creates a new record, which is never marked alive.
            GridMongoByteBuffer key = e.getKey();

            GridMongoDatabaseMetricsAdapter dbMetrics = dbMetricsMap.get(key);

            if (dbMetrics == null)
                dbMetricsMap.put(key,
                    dbMetrics = new GridMongoDatabaseMetricsAdapter(GridMongoUtil.string(e.getKey().toArray())));

            dbMetrics.addDropped(e.getValue());
        }

        // Create final metrics.
        GridMongoMetricsAdapter metrics = new GridMongoMetricsAdapter(
            active,
            idle,
            ctx.remote().clientCursorsCount(),
            ctx.remote().localCursorsCount()
        );

        // Each database record is added exactly once, however many collections or dropped entries
        // fed into it.
        for (GridMongoDatabaseMetricsAdapter dbMetrics : dbMetricsMap.values())
            metrics.addDatabase(dbMetrics);

        return metrics;
    }

    /**
     * Add alive collection.
     *
     * @param fullName Full collection name.
     * @param docs Number of documents.
     * @param idxs Number of indexes.
     * @param execMetrics Execution metrics.
     * @param dbMetricsMap Metrics map from database name to metrics.
     */
    private void addAliveCollection(byte[] fullName, int docs, int idxs,
        @Nullable GridMongoExecutionMetricsAdapter execMetrics, Map<GridMongoByteBuffer,GridMongoDatabaseMetricsAdapter>
        dbMetricsMap) {
        assert fullName != null;
        assert dbMetricsMap != null;

        // Splits the full name into database and collection parts. The wrapped database bytes key
        // the map, so all collections of one database share one record.
        GridPair<byte[]> names = GridMongoUtil.splitNamespace(fullName);

        byte[] dbName = names.get1();
        byte[] colName = names.get2();

        GridMongoByteBuffer key = GridMongoByteBuffer.wrap(dbName);

        GridMongoDatabaseMetricsAdapter dbMetrics = dbMetricsMap.get(key);

        if (dbMetrics == null)
            dbMetricsMap.put(key, dbMetrics = new GridMongoDatabaseMetricsAdapter(GridMongoUtil.string(dbName)));

        // A database with at least one live collection is marked alive.
        dbMetrics.alive(true);

        dbMetrics.addAliveCollection(GridMongoUtil.string(colName), docs, idxs, execMetrics);
    }

    /** {@inheritDoc} */
    @Override public void resetMetrics() {
        ctx.server().resetMetrics();
    }

    /** {@inheritDoc} */
    @Override public Collection<GridMongoRange> ranges(String namespace) throws GridException {
        // Splits at the first dot, which must be neither the first nor the last character. For
        // example, "a.b.c" gives database "a" and collection "b.c". "ab", ".b" and "a." each throw
        // IllegalArgumentException; a missing dot gives -1, which fails the idx < 1 test.
        int idx = namespace.indexOf('.');

        if (idx < 1 || idx == namespace.length() - 1)
            throw new IllegalArgumentException("Invalid namespace: " + namespace);

        return ranges(namespace.substring(0, idx), namespace.substring(idx + 1, namespace.length()), namespace);
    }

    /** {@inheritDoc} */
    @Override public Collection<GridMongoRange> ranges(String dbName, String colName)
        throws GridException {
        // Rebuilds the namespace by joining the two names with a dot, so both public overloads
        // look up the same metadata key.
        return ranges(dbName, colName, dbName + '.' + colName);
    }

    /**
     * Get collection ranges.
     *
     * @param dbName Database name.
     * @param colName Collection name.
     * @param namespace Namespace.
     * @return Ranges.
     * @throws GridException If failed.
     */
    private Collection<GridMongoRange> ranges(String dbName, String colName, String namespace) throws GridException {
        // An unknown collection, or one without a range map, gives an empty list rather than an
        // exception.
        GridMongoCollectionMetadata col = ctx.meta().collection(GridMongoUtil.bytes(namespace).toArray());

        if (col == null || col.rangeMap() == null)
            return Collections.emptyList();

        Collection<GridMongoRangeMetadata> ranges = col.rangeMap().ranges();

        return meta2ranges(ranges, dbName, colName);
    }

    /** {@inheritDoc} */
    @Override public Collection<GridMongoRange> dbRanges(String dbName) {
        Collection<GridMongoCollectionMetadata> cols =
            ctx.meta().liveCollections(GridMongoUtil.bytes(dbName).toArray());

        // The list is created only when some collection has ranges; otherwise the shared empty
        // list is returned.
        Collection<GridMongoRange> ranges = null;

        for (GridMongoCollectionMetadata col : cols) {
            String fullColName = GridMongoUtil.string(col.name());

            if (col.rangeMap() != null) {
                // Strips the database name and its dot from the full name. For example, with
                // database "shop", "shop.orders" becomes "orders". This relies on every collection
                // returned for dbName being named with that prefix.
                String colName = fullColName.substring(dbName.length() + 1);

                if (ranges == null)
                    ranges = new LinkedList<>();

                ranges.addAll(meta2ranges(col.rangeMap().ranges(), dbName, colName));
            }
        }

        return ranges != null ? ranges : Collections.<GridMongoRange>emptyList();
    }

    /**
     * Convert metadata to ranges.
     *
     * @param metas Ranges metadata.
     * @param dbName Database name.
     * @param colName Collection name.
     * @return Ranges.
     */
    private Collection<GridMongoRange> meta2ranges(Collection<GridMongoRangeMetadata> metas,
        final String dbName, final String colName) {
        C1<GridMongoRangeMetadata,GridMongoRange> meta2range = new C1<GridMongoRangeMetadata,GridMongoRange>() {
            @Override public GridMongoRange apply(GridMongoRangeMetadata range) {
                int size = range.size();

                // Negative sizes are reported as 0, matching metrics(), which adds only positive
                // sizes.
                if (size < 0)
                    size = 0;

                return new GridMongoRangeImpl(dbName, colName, range.rangeId(), size);
            }
        };

        return F.viewReadOnly(metas, meta2range);
    }

    /** {@inheritDoc} */
    @Override public Collection<GridRichNode> mapRangeToNodes(GridMongoRange range)
        throws GridException {
        // Rebuilds the namespace from the range's database and collection. An unknown collection
        // gives an empty node list; otherwise the cache manager maps the range by its id.
        GridMongoCollectionMetadata col = ctx.meta().collection(GridMongoUtil.bytes(range.database() + '.' +
            range.collection()).toArray());

        if (col == null)
            return Collections.emptyList();

        return ctx.cache().mapRangeToNodes(col, range.id());
    }
}
