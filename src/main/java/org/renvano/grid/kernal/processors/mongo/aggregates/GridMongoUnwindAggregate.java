package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.jetbrains.annotations.Nullable;

/**
 * For each input document whose field at the given path holds an array, emits one document per
 * array element, with the array value replaced by that element. Inputs where the path is missing,
 * or an intermediate field is not an embedded document, produce no output.
 */
public class GridMongoUnwindAggregate extends GridMongoAggregate {
    private GridMongoByteBuffer[] path;

    /**
     * @param path Field path.
     */
    public GridMongoUnwindAggregate(GridMongoByteBuffer[] path) {
        super(AGG_UNWIND);

        // The last name in the path is the array field; earlier names are enclosing embedded
        // documents.
        assert path.length > 0;

        this.path = path;
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(final GridMongoExecutionContext ctx,
        final GridMongoCursor<GridMongoDocument> cursor) {
        return new GridMongoCursor<GridMongoDocument>() {
            private GridMongoDocumentScanner sc;

            private GridMongoByteBuffer bytesBeforeArr;

            private GridMongoByteBuffer bytesAfterArr;

            private int docSize;

            private int arrSize;

            // Start position of each document level along the path, filled in by findArray and
            // used to patch every enclosing size header.
            private int[] docBeginPos = new int[path.length];

            /** {@inheritDoc} */
            @Nullable @Override public GridMongoDocument next() throws GridException {
                // Drain the current document's array first; only when it is exhausted pull the
                // next input. An input with no array at the path yields nothing and the loop moves
                // on.
                for(;;) {
                    GridMongoDocument doc = unwindNext();

                    if (doc != null)
                        return doc;

                    doc = cursor.next();

                    if (doc == null)
                        return null;

                    initUnwind(doc);
                }
            }

            /**
             * @param doc Initial document.
             * @throws GridException In case of error.
             */
            private void initUnwind(GridMongoDocument doc) throws GridException {
                sc = ctx.scanner(doc.bytes());

                // A null scanner makes unwindNext report exhaustion, so the document is skipped.
                if (!findArray(sc, path, 0))
                    sc = null;
                else {
                    docSize = sc.document().size();

                    // Remember document begin/end.
                    bytesBeforeArr = sc.document().sub(0, sc.position());

                    int nextPos = sc.nextPosition();
                    // Everything from the field after the array up to the end of the document.
                    bytesAfterArr = sc.document().sub(sc.nextPosition(), docSize - nextPos);

                    // Enter array.
                    sc.down();

                    // Remember array size.
                    arrSize = sc.currentDocumentSize();
                }
            }

            /**
             * @return Next unwind document or {@code null} if all array elements are exhausted.
             */
            @Nullable private GridMongoDocument unwindNext() {
                if (sc == null || !sc.next())
                    return null;

                GridMongoByteBuffer arrElement = sc.valueRawBytes();

                // The field name and type are written again, so only value sizes differ. For
                // example, a 100-byte document with a 40-byte array and an 8-byte element gives 68
                // and a delta of -32.
                int newDocSize = docSize - arrSize + arrElement.size();
                int delta = newDocSize - docSize;

                GridMongoDocumentBuilder builder = ctx.builder(newDocSize);

                builder.copy(bytesBeforeArr, 0, bytesBeforeArr.size());

                // Written under the array's own field name with the element's type, so the element
                // takes the array's place.
                builder.writeField(path[path.length - 1], sc.type(), arrElement);

                builder.copy(bytesAfterArr, 0, bytesAfterArr.size());

                // Update document sizes based on array size
                int pos = sc.position();

                try {
                    for (int begin : docBeginPos) {
                        sc.position(begin, true);

                        // Reads that level's size in the source document, not the rebuilt one.
                        int docSize = sc.currentDocumentSize();

                        builder.updateDocumentSize(begin, docSize + delta);
                    }
                }
                finally {
                    // Restore the array position so the next call continues with the following
                    // element.
                    sc.position(pos, false);
                }

                return new GridMongoDocumentAdapter(builder.document());
            }

            /** {@inheritDoc} */
            @Override public void close() {
                cursor.close();
            }

            /**
             * @param sc Scanner to search array.
             * @param path Field path to the array.
             * @param off Index in the field path to start search at.
             * @return {@code true} If array found, {@code false} otherwise.
             * @throws GridException If failed.
             */
            private boolean findArray(GridMongoDocumentScanner sc, GridMongoByteBuffer[] path, int off)
                throws GridException {
                GridMongoByteBuffer fieldName = path[off];

                // Record where this level starts before scanning its fields.
                docBeginPos[off] = sc.position();

                while (sc.next()) {
                    if (sc.fieldNameEquals(fieldName)) {
                        // A non-array value at the last path name fails the whole operation
                        // instead of skipping the document.
                        if (off == path.length - 1) {
                            // 4 is the array type.
                            if (sc.type() != GridMongoValue.TYPE_ARRAY)
                                throw new GridMongoException("$unwind value must be an array.");

                            return true; // Found last element in path and it's value is an array.
                        }
                        // 3 is the embedded document type.
                        else if (sc.type() == GridMongoValue.TYPE_DOCUMENT) {
                            sc.down();

                            return findArray(sc, path, off + 1);
                        }
                        else
                            return false; // Not last element and it's value is not document.
                    }
                }

                return false; // Element not found.
            }
        };
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        // Layout after the base data: a count, then each field name. readFrom reads in the same
        // order.
        out.writeInt(path.length);

        for (GridMongoByteBuffer fieldName : path)
            fieldName.writeTo(out);
    }

    /**
     * @param in Data input.
     * @return Read aggregate.
     * @throws IOException If failed.
     */
    public static GridMongoUnwindAggregate readFrom(DataInput in) throws IOException {
        int len = in.readInt();

        GridMongoByteBuffer[] path = new GridMongoByteBuffer[len];

        for (int i = 0; i < len; i++)
            path[i] = GridMongoByteBuffer.readFrom(in);

        // A count of zero fails the constructor assertion when assertions are enabled.
        return new GridMongoUnwindAggregate(path);
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        return true;
    }
}
