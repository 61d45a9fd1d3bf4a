package org.renvano.grid.kernal.processors.mongo.server.wire.msg;

import org.renvano.grid.typedef.internal.S;

/**
 * Mongo wire protocol message header.
 */
public class GridMongoMessageHeader {
    /** Response. */
    public static final int OP_REPLY = 1;

    /** Update. */
    public static final int OP_UPDATE = 2001;

    /** Insert. */
    public static final int OP_INSERT = 2002;

    /** Query. */
    public static final int OP_QUERY = 2004;

    /** Get more. */
    public static final int OP_GET_MORE = 2005;

    /** Delete. */
    public static final int OP_DELETE = 2006;

    /** Kill cursors. */
    public static final int OP_KILL_CURSORS = 2007;

    /** Message length. */
    private int msgLen;

    /** Request ID. */
    private int reqId;

    /** ID of the request this message responds to. */
    private int respTo;

    /** Operation code. */
    private int opCode;

    /** Constructor. */
    public GridMongoMessageHeader() {
        // No-op.
    }

    /**
     * @param msgLen Message length.
     * @param reqId Request ID.
     * @param respTo Response ID.
     * @param opCode Operation code.
     */
    public GridMongoMessageHeader(int msgLen, int reqId, int respTo, int opCode) {
        // Arguments follow the order of the four 32-bit header fields on the wire: length, request
        // ID, response-to, op code.
        this.msgLen = msgLen;

        this.reqId = reqId;

        this.respTo = respTo;

        this.opCode = opCode;
    }

    /**
     * @return Message length.
     */
    public int messageLength() {
        return msgLen;
    }

    /**
     * @param msgLen Message length.
     */
    public void messageLength(int msgLen) {
        // The length covers the whole message, header included, e.g. 36 for a reply with no
        // documents.
        this.msgLen = msgLen;
    }

    /**
     * @param size Size to increment with.
     */
    public void incrementLength(int size) {
        // This is checked only when assertions are enabled. Without them, zero or negative sizes
        // are added as given, and there is no overflow check.
        assert size > 0 : size;

        msgLen += size;
    }

    /**
     * @return Request ID.
     */
    public int requestId() {
        return reqId;
    }

    /**
     * @param reqId Request ID.
     */
    public void requestId(int reqId) {
        this.reqId = reqId;
    }

    /**
     * @return Response ID.
     */
    public int responseTo() {
        return respTo;
    }

    /**
     * @param respTo Response ID.
     */
    public void responseTo(int respTo) {
        this.respTo = respTo;
    }

    /**
     * @return Operation code.
     */
    public int opCode() {
        return opCode;
    }

    /**
     * @param opCode Operation code.
     */
    public void opCode(int opCode) {
        this.opCode = opCode;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoMessageHeader.class, this);
    }
}
