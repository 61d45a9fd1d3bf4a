/*
 * Byte codes for the six command kinds, and the type byte that subclass constructors set so that a
 * command reports its kind.
 */
package org.renvano.grid.kernal.processors.mongo.command;

import java.io.Externalizable;

/**
 * Base command.
 */
public abstract class GridMongoCommand implements Externalizable {
    public static final byte CMD_INSERT = 1;

    public static final byte CMD_UPDATE = 2;

    public static final byte CMD_DELETE = 3;

    public static final byte CMD_QUERY = 4;

    public static final byte CMD_FIND_AND_DELETE = 5;

    public static final byte CMD_FIND_AND_UPDATE = 6;

    protected byte type;

    /**
     * @return Command type.
     */
    public byte type() {
        return type;
    }
}
