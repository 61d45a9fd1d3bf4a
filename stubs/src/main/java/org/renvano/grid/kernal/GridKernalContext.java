/*
 * Stand-in for the grid kernel's context: what one node's processors and managers reach each other through
 * (set by GridKernal.start).
 */
package org.renvano.grid.kernal;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.dr.GridDr;
import org.renvano.grid.kernal.managers.authentication.GridAuthenticationManager;
import org.renvano.grid.kernal.managers.communication.GridIoManager;
import org.renvano.grid.kernal.managers.discovery.GridDiscoveryManager;
import org.renvano.grid.kernal.managers.eventstorage.GridEventStorageManager;
import org.renvano.grid.kernal.managers.securesession.GridSecureSessionManager;
import org.renvano.grid.kernal.managers.security.GridSecurityManager;
import org.renvano.grid.kernal.processors.cache.GridCacheProcessor;
import org.renvano.grid.kernal.processors.closure.GridClosureProcessor;
import org.renvano.grid.kernal.processors.mongo.GridMongoProcessor;
import org.renvano.grid.kernal.processors.rich.GridRichProcessor;
import org.renvano.grid.kernal.processors.dataload.GridDataLoadProcessor;
import org.renvano.grid.kernal.processors.email.GridEmailProcessor;
import org.renvano.grid.kernal.processors.license.ent.GridLicenseProcessor;
import org.renvano.grid.kernal.processors.port.GridPortProcessor;
import org.renvano.grid.kernal.processors.resource.GridResourceProcessor;
import org.renvano.grid.kernal.processors.task.GridTaskProcessor;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.product.GridProduct;

public class GridKernalContext {
    private final GridKernal grid;

    private final GridConfiguration cfg;

    private final GridLogger log;

    private final ExecutorService exec;

    GridEventStorageManager evtMgr;

    GridDiscoveryManager discoMgr;

    GridIoManager ioMgr;

    GridEmailProcessor emailProc;

    GridCacheProcessor cacheProc;

    GridTaskProcessor taskProc;

    GridLicenseProcessor licProc;

    private final GridResourceProcessor rsrcProc = new GridResourceProcessor();

    private final GridPortProcessor portProc = new GridPortProcessor();

    private final GridClosureProcessor closProc = new GridClosureProcessor(this);

    private final GridRichProcessor richProc = new GridRichProcessor(this);

    GridMongoProcessor mongoProc;

    private final GridDataLoadProcessor dataLoadProc = new GridDataLoadProcessor(this);

    /** DR facade, set when the node runs the DR processor. */
    GridDr dr;

    GridAuthenticationManager authMgr;

    GridSecurityManager secMgr;

    GridSecureSessionManager secSesMgr;

    GridKernalContext(GridKernal grid, GridConfiguration cfg, GridLogger log, ExecutorService exec) {
        this.grid = grid;
        this.cfg = cfg;
        this.log = log;
        this.exec = exec;
    }

    public GridConfiguration config() {
        return cfg;
    }

    /** @return The node's grid. */
    public GridKernal grid() {
        return grid;
    }

    public String gridName() {
        return cfg.getGridName();
    }

    public UUID localNodeId() {
        return grid.localNode().id();
    }

    public boolean isDaemon() {
        return cfg.isDaemon();
    }

    public GridLogger log() {
        return log;
    }

    public GridLogger log(Class<?> cls) {
        return log.getLogger(cls);
    }

    /** @return The node's thread pool. */
    public ExecutorService executor() {
        return exec;
    }

    public String version() {
        return GridProductImpl.VER;
    }

    public long build() {
        return GridProductImpl.BUILD;
    }

    public Date releaseDate() {
        return GridProductImpl.RELEASE_DATE;
    }

    public GridProduct product() {
        return grid.product();
    }

    public GridEventStorageManager event() {
        return evtMgr;
    }

    public GridDiscoveryManager discovery() {
        return discoMgr;
    }

    public GridIoManager io() {
        return ioMgr;
    }

    public GridEmailProcessor email() {
        return emailProc;
    }

    public GridCacheProcessor cache() {
        return cacheProc;
    }

    public GridTaskProcessor task() {
        return taskProc;
    }

    public GridLicenseProcessor license() {
        return licProc;
    }

    public GridResourceProcessor resource() {
        return rsrcProc;
    }

    public GridPortProcessor ports() {
        return portProc;
    }

    public GridDataLoadProcessor dataLoad() {
        return dataLoadProc;
    }

    /** @return DR facade, {@code null} if the node runs no DR processor. */
    public GridDr dr() {
        return dr;
    }

    /** @return Authentication manager, {@code null} when the configuration sets no authentication SPI. */
    public GridAuthenticationManager authentication() {
        return authMgr;
    }

    /** @return Security manager, {@code null} when the configuration sets no authentication SPI. */
    public GridSecurityManager security() {
        return secMgr;
    }

    /** @return Secure session manager, {@code null} when the configuration sets no secure session SPI. */
    public GridSecureSessionManager secureSession() {
        return secSesMgr;
    }

    public GridClosureProcessor closure() {
        return closProc;
    }

    public GridRichProcessor rich() {
        return richProc;
    }

    /** @return Mongo processor, {@code null} if the node's configuration has no Mongo configuration. */
    public GridMongoProcessor mongo() {
        return mongoProc;
    }

    /** GGFS processor. */
    private final org.renvano.grid.kernal.processors.ggfs.GridGgfsProcessor ggfsProc =
        new org.renvano.grid.kernal.processors.ggfs.GridGgfsProcessor(this);

    /** @return GGFS processor. */
    public org.renvano.grid.kernal.processors.ggfs.GridGgfsProcessor ggfs() {
        return ggfsProc;
    }
}
