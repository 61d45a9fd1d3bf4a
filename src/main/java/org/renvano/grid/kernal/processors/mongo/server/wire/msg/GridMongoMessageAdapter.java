/*
 * Each wire message gets a header object created with it and never replaced (the field is final);
 * subclasses such as the response fill in its opcode and length in place.
 */
package org.renvano.grid.kernal.processors.mongo.server.wire.msg;

import org.renvano.grid.typedef.internal.S;

/**
 * Base class.
 */
public abstract class GridMongoMessageAdapter {
    /** Message header. */
    protected final GridMongoMessageHeader hdr = new GridMongoMessageHeader();

    /** Constructor. */
    protected GridMongoMessageAdapter() {
        // No-op.
    }

    /**
     * @return Message header.
     */
    public GridMongoMessageHeader header() {
        // Returns the live instance, not a copy, so setters called on it change this message's
        // header.
        return hdr;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoMessageAdapter.class, this);
    }
}
