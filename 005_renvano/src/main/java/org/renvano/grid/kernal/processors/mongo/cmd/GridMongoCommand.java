/*
 * Abstract root of the Externalizable command classes. A protected type byte holds one of the six
 * CMD_ codes; the subclass constructors shown here assign it, and type() returns it, or 0 if it
 * was never assigned.
 */
package org.renvano.grid.kernal.processors.mongo.cmd;

import java.io.Externalizable;

public abstract class GridMongoCommand implements Externalizable {
    /** Insert. */
    public static final byte CMD_INSERT = 1;

    /** Update. */
    public static final byte CMD_UPDATE = 2;

    /** Delete. */
    public static final byte CMD_DELETE = 3;

    /** Query. */
    public static final byte CMD_QUERY = 4;

    /** Find-and-delete. */
    public static final byte CMD_FIND_AND_DELETE = 5;

    /** Find-and-update. */
    public static final byte CMD_FIND_AND_UPDATE = 6;

    /** Type. */
    protected byte type;

    /**
     * @return Type.
     */
    public byte type() {
        return type;
    }
}
