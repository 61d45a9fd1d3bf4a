package org.renvano.grid.kernal.processors.mongo.cmd;

import java.io.Externalizable;

/**
 * Base for serialized commands. Subclass no-arg constructors set type, so deserialized instances
 * keep it.
 */
public abstract class GridMongoCommand implements Externalizable {
    /** Command type. */
    public static final byte CMD_INSERT = 1;

    /** Command type. */
    public static final byte CMD_UPDATE = 2;

    /** Command type. */
    public static final byte CMD_DELETE = 3;

    /** Command type. */
    public static final byte CMD_QUERY = 4;

    /** Command type. */
    protected byte type;

    /**
     * @return Type
     */
    public byte type() {
        return type;
    }
}
