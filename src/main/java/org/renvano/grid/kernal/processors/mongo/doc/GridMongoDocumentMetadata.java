/*
 * Declares what a document layout supplies: scanners over document bytes, builders sized by
 * capacity, optional compression and its reverse, sizes for field names and indexes, and a
 * separate metadata used for aggregation.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

/**
 * Layer between binary document layout and typed application classes.
 */
public interface GridMongoDocumentMetadata {

    public abstract GridMongoDocumentScanner scanner(GridMongoByteBuffer buf);

    public abstract GridMongoDocumentBuilder builder(int capacity);

    public abstract boolean compressionEnabled();

    public abstract GridMongoByteBuffer compress(GridMongoByteBuffer buf);

    public abstract GridMongoByteBuffer uncompress(GridMongoByteBuffer buf);

    public abstract int fieldNameSize(GridMongoByteBuffer fieldName);

    public abstract int sizeOfIndexesUpTo(int maxIdxId);

    public abstract int indexSize(int idxId);

    public abstract GridMongoDocumentMetadata aggregationMetadata();

}
