package org.renvano.grid.kernal.processors.mongo.cache;

import java.io.Externalizable;

/**
 * Base class for Mongo cache messages.
 *
 */
public abstract class GridMongoCacheMessage implements Externalizable {
    // No-op.
}
