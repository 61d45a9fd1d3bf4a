package org.renvano.grid.kernal.processors.mongo.doc;

import java.io.Externalizable;

import org.bson.BSONObject;

/**
 * Document.
 */
public interface GridMongoDocument extends Externalizable {
    /**
     * @return Raw bytes.
     */
    GridMongoByteBuffer bytes();

    /**
     * @return BSON object.
     */
    BSONObject bson();
}
