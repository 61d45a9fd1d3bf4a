package org.renvano.grid.kernal.processors.mongo.index;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoDocument;
import org.renvano.grid.typedef.internal.S;

/**
 * Mongo collection entry that provides additional document properties needed by indexing.
 */
public interface GridMongoCollectionEntry extends GridMongoDocument {
    /**
     * Gets cache entry key.
     *
     * @return Key.
     */
    public GridMongoCacheKey key();

    /**
     * GridMongoCollectionEntry on JVM heap.
     */
    public static class OnHeap implements GridMongoCollectionEntry {
        /** */
        private GridMongoCacheKey key;

        /** */
        private GridMongoDocument doc;

        /** */
        public OnHeap() {
        }

        /**
         * @param key Key.
         * @param doc Document.
         */
        public OnHeap(GridMongoCacheKey key, GridMongoDocument doc) {
            // Both key and document are required, because key() returns the key and bytes() and
            // writeExternal delegate to the document.
            assert key != null;
            assert doc != null;

            this.key = key;
            this.doc = doc;
        }

        /** No Javadocs for inherited methods. */
        @Override public GridMongoCacheKey key() {
            return key;
        }

        /** No Javadocs for inherited methods. */
        @Override public GridMongoByteBuffer bytes() {
            return doc.bytes();
        }

        /** No Javadocs for inherited methods. */
        @Override public void writeExternal(ObjectOutput out) throws IOException {
            // Only the document is written. The key is not serialized, so it cannot be rebuilt
            // from this stream.
            doc.writeExternal(out);
        }

        /** No Javadocs for inherited methods. */
        @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Deserializing into this class always fails, consistent with writeExternal leaving
            // out the key.
            throw new UnsupportedOperationException("GridMongoDocumentAdapter must be used instead");
        }

        /** No Javadocs for inherited methods. */
        @Override public String toString() {
            return S.toString(OnHeap.class, this);
        }
    }
}
