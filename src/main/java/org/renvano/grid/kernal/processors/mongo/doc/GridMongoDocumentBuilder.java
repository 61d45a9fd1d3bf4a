package org.renvano.grid.kernal.processors.mongo.doc;

/**
 * Document builder.
 */
public interface GridMongoDocumentBuilder {
    /**
     * @param docSize Document size.
     */
    public void startRootDocument(int docSize);

    /**
     * @param type Value type.
     * @param fieldName Field name.
     * @param docSize Document size.
     */
    public void startDocument(byte type, GridMongoByteBuffer fieldName, int docSize);

    /**
     * @param type Object type.
     * @param fieldName Field name.
     */
    public void startDocument(byte type, GridMongoByteBuffer fieldName);

    /**
     * @param doc Document.
     * @param off Offset.
     * @param len Length.
     */
    public void copy(GridMongoByteBuffer doc, int off, int len);

    /**
     * @return Position.
     */
    public int position();

    /**
     * @param pos New position.
     */
    public void position(int pos);

    /**
     * Ends document construction.
     */
    public void endDocument();

    /**
     * @param fieldName Field name.
     * @param val Value.
     */
    public void writeField(GridMongoByteBuffer fieldName, GridMongoRawValue val);

    /**
     * @param fieldName Field name.
     * @param valType Value type.
     * @param bytes Value bytes.
     */
    public void writeField(GridMongoByteBuffer fieldName, byte valType, GridMongoByteBuffer bytes);

    /**
     * @param pos Position of size.
     * @param size Size.
     */
    public void updateDocumentSize(int pos, int size);

    /**
     * @return Document.
     */
    public GridMongoByteBuffer document();
}
