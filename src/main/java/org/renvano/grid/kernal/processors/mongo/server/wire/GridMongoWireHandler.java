package org.renvano.grid.kernal.processors.mongo.server.wire;

import org.renvano.grid.GridFuture;
import org.renvano.grid.kernal.processors.mongo.server.GridMongoSession;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoMessageAdapter;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoResponse;

/**
 * Wire protocol handler.
 */
public interface GridMongoWireHandler {
    /**
     * Handles request.
     *
     * @param ses MongoDB wire session.
     * @param msg Request message.
     * @return Response.
     */
    public GridFuture<GridMongoResponse> onMessage(GridMongoSession ses, GridMongoMessageAdapter msg);

}
