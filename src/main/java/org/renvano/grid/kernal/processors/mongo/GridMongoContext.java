/*
 * Groups the kernal context, the Mongo configuration, the Mongo managers and the server into one
 * object that the Mongo components share. Each accessor returns exactly the reference given to the
 * constructor. The constructor also builds an optional semaphore that limits concurrent sorts,
 * sized from the configuration. managers() exposes the managers and server in a fixed order.
 * isMongoNode returns true for both node types.
 */
package org.renvano.grid.kernal.processors.mongo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.renvano.grid.GridNode;
import org.renvano.grid.GridNodeShadow;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheManager;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoStoreManager;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecuteManager;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexManager;
import org.renvano.grid.kernal.processors.mongo.io.GridMongoIoManager;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoMetadataManager;
import org.renvano.grid.kernal.processors.mongo.optimize.GridMongoOptimizeManager;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.kernal.processors.mongo.remote.GridMongoRemoteExecuteManager;
import org.renvano.grid.kernal.processors.mongo.scripting.GridMongoScriptingManager;
import org.renvano.grid.kernal.processors.mongo.server.GridMongoServer;
import org.renvano.grid.mongo.GridMongoConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Mongo context.
 */
public class GridMongoContext {
    /** */
    private GridMongoConfiguration cfg;

    /** */
    private final GridKernalContext ctx;

    /** */
    private final GridMongoParseManager parser;

    /** */
    private final GridMongoExecuteManager exec;

    /** */
    private final GridMongoRemoteExecuteManager remote;

    /** */
    private final GridMongoOptimizeManager optimizer;

    /** */
    private final GridMongoIndexManager idx;

    /** */
    private final GridMongoCacheManager cache;

    /** */
    private final GridMongoMetadataManager meta;

    /** */
    private final GridMongoIoManager io;

    /** */
    private final GridMongoScriptingManager scripting;

    /** */
    private final GridMongoServer srv;

    /** */
    private final GridMongoStoreManager store;

    /** */
    private final Semaphore sort;

    /**
     * @param ctx Kernal context.
     * @param cfg Mongo configuration.
     * @param parser Parse manager.
     * @param exec Execution manager.
     * @param optimizer Optimize manager.
     * @param idx Indexing manager.
     * @param cache Cache manager.
     * @param meta Metadata manager.
     * @param io IO manager.
     * @param remote Remote execution manager.
     * @param scripting Scripting manager.
     * @param store Store manager.
     * @param srv Server.
     */
    public GridMongoContext(
        GridKernalContext ctx,
        GridMongoConfiguration cfg,
        GridMongoParseManager parser,
        GridMongoExecuteManager exec,
        GridMongoOptimizeManager optimizer,
        GridMongoIndexManager idx,
        GridMongoCacheManager cache,
        GridMongoMetadataManager meta,
        GridMongoIoManager io,
        GridMongoRemoteExecuteManager remote,
        GridMongoScriptingManager scripting,
        GridMongoStoreManager store,
        GridMongoServer srv
    ) {
        // References are stored as given, without null checks. cfg, however, must be non-null
        // because the semaphore setup below dereferences it.
        this.ctx = ctx;
        this.cfg = cfg;
        this.parser = parser;
        this.exec = exec;
        this.optimizer = optimizer;
        this.idx = idx;
        this.cache = cache;
        this.meta = meta;
        this.io = io;
        this.remote = remote;
        this.scripting = scripting;
        this.srv = srv;
        this.store = store;

        // If getMaxSortPermits() returns zero or less, no semaphore is created and sort() returns
        // null, so callers must check for null before acquiring. With 4 permits, at most 4 holders
        // can hold a permit at once.
        sort = cfg.getMaxSortPermits() > 0 ? new Semaphore(cfg.getMaxSortPermits()) : null;
    }

    /**
     * @return Semaphore if sort operations are throttled, {@code null} otherwise.
     */
    @Nullable public Semaphore sort() {
        return sort;
    }

    /**
     * @return Kernal context.
     */
    public GridKernalContext kernal() {
        return ctx;
    }

    /** */
    public GridMongoConfiguration config() {
        return cfg;
    }

    /** */
    public GridMongoParseManager parser() {
        return parser;
    }

    /** */
    public GridMongoExecuteManager exec() {
        return exec;
    }

    /** */
    public GridMongoRemoteExecuteManager remote() {
        return remote;
    }

    /** */
    public GridMongoOptimizeManager optimizer() {
        return optimizer;
    }

    /** */
    public GridMongoIndexManager indexing() {
        return idx;
    }

    /** */
    public GridMongoMetadataManager meta() {
        return meta;
    }

    /** */
    public GridMongoCacheManager cache() {
        return cache;
    }

    /** */
    public GridMongoServer server() {
        return srv;
    }

    /** */
    public GridMongoIoManager io() {
        return io;
    }

    /** */
    public GridMongoScriptingManager scripting() {
        return scripting;
    }

    /** */
    public GridMongoStoreManager store() {
        return store;
    }

    /** */
    public List<GridMongoManager> managers() {
        // Arrays.asList gives a fixed-size list backed by a new array, so add or remove throws
        // UnsupportedOperationException. The order is fixed, from io first to srv last. The kernal
        // context and the configuration are not included.
        return Arrays.asList(new GridMongoManager[] {
            io,
            parser,
            exec,
            optimizer,
            idx,
            cache,
            meta,
            remote,
            scripting,
            store,
            srv
        });
    }

    /**
     * Checks if received node is Mongo node.
     *
     * @param node node
     * @return Result.
     */
    public boolean isMongoNode(GridNode node) {
        // Every node counts as a Mongo node; the argument is not examined.
        return true;
    }

    /**
     * Checks if received node is Mongo node.
     *
     * @param node node
     * @return Result.
     */
    public boolean isMongoNode(GridNodeShadow node) {
        // As with the GridNode overload, any shadow node is accepted without inspection.
        return true;
    }
}
