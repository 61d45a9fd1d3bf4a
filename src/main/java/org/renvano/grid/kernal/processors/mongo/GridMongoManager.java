/*
 * Base lifecycle for the mongo processor's managers: start stores the shared context and a logger
 * for the concrete subclass, and subclasses may override the empty hooks afterStart, beforeStop
 * and stop.
 */
package org.renvano.grid.kernal.processors.mongo;

import org.renvano.grid.GridException;
import org.renvano.grid.logger.GridLogger;

public abstract class GridMongoManager {

    protected GridMongoContext ctx;

    protected GridLogger log;

    public void start(GridMongoContext mongoCtx) throws GridException {
        this.ctx = mongoCtx;

        // getClass() names the subclass, so each manager logs under its own type; ctx and log stay
        // null until start runs.
        log = mongoCtx.kernal().log(getClass());
    }

    public void afterStart() {

    }

    public void stop(boolean cancel, boolean wait) throws GridException {

    }

    public void beforeStop(boolean cancel, boolean wait) throws GridException {

    }

}
