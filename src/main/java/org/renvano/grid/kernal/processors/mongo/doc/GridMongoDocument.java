package org.renvano.grid.kernal.processors.mongo.doc;

import java.io.Externalizable;

/**
 * BSON document.
 */
public interface GridMongoDocument extends Externalizable {
    /**
     * @return Document.
     */
    public GridMongoByteBuffer bytes();
}
