package org.renvano.grid.kernal.processors.mongo.doc;

/**
 * Field type plus the undecoded value bytes, without the field name.
 */
public interface GridMongoRawValue {

    /**
     * @return Value (field) type.
     */
    public abstract byte type();

    /**
     * Get raw bytes of current document field.
     * @return Raw value bytes.
     */
    public abstract GridMongoByteBuffer valueRawBytes();

}
