/*
 * Pairs a cache key with a document so that index code can handle a stored document together with
 * the key it lives under. OnHeap wraps an existing document and passes bytes and external writing
 * straight to it, while it refuses to be read back in.
 */
package org.renvano.grid.kernal.processors.mongo.index;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.typedef.internal.S;

/**
 *
 */
public interface GridMongoCollectionEntry extends GridMongoDocument {
    /**
     * @return Key.
     */
    public GridMongoCacheKey key();

    /**
     *
     */
    public static class OnHeap implements GridMongoCollectionEntry {
        /** */
        private GridMongoCacheKey key;

        /** */
        private GridMongoDocument doc;

        /**
         * Default constructor.
         */
        public OnHeap() {
            // No-op.
        }

        /**
         * @param key Cache key.
         * @param doc Document adapter.
         */
        public OnHeap(GridMongoCacheKey key, GridMongoDocument doc) {
            // The key must be non-null because collection updates use it as a key in a concurrent
            // map, which does not accept null keys.
            assert key != null;
            assert doc != null;

            this.key = key;
            this.doc = doc;
        }

        /** {@inheritDoc} */
        @Override public GridMongoCacheKey key() {
            return key;
        }

        /** {@inheritDoc} */
        @Override public GridMongoByteBuffer bytes() {
            // The entry adds no bytes of its own, so index code sees exactly the wrapped
            // document's bytes.
            return doc.bytes();
        }

        /** {@inheritDoc} */
        @Override public void writeExternal(ObjectOutput out) throws IOException {
            // Only the document is written and the key is left out, so the written form cannot
            // restore the entry's key.
            doc.writeExternal(out);
        }

        /** {@inheritDoc} */
        @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // The no-argument constructor leaves key and document null, so any read into such an
            // instance fails here instead.
            throw new UnsupportedOperationException("GridMongoDocumentAdapter must be used instead");
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(OnHeap.class, this);
        }
    }
}
