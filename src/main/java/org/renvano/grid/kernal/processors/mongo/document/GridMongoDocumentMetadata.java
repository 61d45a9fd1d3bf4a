/*
 * Declares the services a caller uses to work with documents: scanners and builders for buffers,
 * optional compression and decompression of byte ranges, and sizes of field names and of index
 * entries by compressed field id. It also returns a related metadata instance through
 * aggregationMetadata().
 */
package org.renvano.grid.kernal.processors.mongo.document;

public interface GridMongoDocumentMetadata {
    public GridMongoDocumentScanner scanner(GridMongoByteBuffer bytes);

    public GridMongoDocumentBuilder builder(int capacity);

    public boolean compressionEnabled();

    public GridMongoByteBuffer compress(GridMongoByteBuffer scopeBytes);

    public GridMongoByteBuffer uncompress(GridMongoByteBuffer scopeBytes);

    public int fieldNameSize(GridMongoByteBuffer fieldName);

    public int sizeOfIndexesUpTo(int compressedFieldId);

    public int indexSize(int compressedFieldId);

    public GridMongoDocumentMetadata aggregationMetadata();
}
