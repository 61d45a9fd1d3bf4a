/*
 * A base cursor type plus static factories. The factories adapt an iterator, a collection, a
 * single document or the first part of an array, or wrap another cursor with a predicate. A cursor
 * signals the end by returning null from next(), not through a hasNext check. size() reports the
 * documents still remaining, or -1 when that number is not tracked. Null or empty inputs get one
 * shared empty cursor.
 */
package org.renvano.grid.kernal.processors.mongo;

import java.util.Collection;
import java.util.Iterator;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.typedef.F;
import org.jetbrains.annotations.Nullable;

/**
 * Mongo cursor.
 */
public abstract class GridMongoCursor<D extends GridMongoDocument> implements org.renvano.grid.mongo.GridMongoCursor<D> {
    /** */
    private static final GridMongoCursor empty = new GridMongoCursor() {
        @Nullable
		@Override
        public GridMongoDocument next() {
            // Always null, so a caller stops on its first call. Together with size() returning 0,
            // the cursor behaves as already exhausted.
            return null;
        }

        @Override public int size() {
            return 0;
        }

        @Override public void close() { }

        /** {@inheritDoc} */
        @Override public String toString() {
            return "GridMongoCursor[EMPTY]";
        }
    };

    /**
     * @return Empty cursor.
     */
    public static <X extends GridMongoDocument> GridMongoCursor<X> empty() {
        // One instance serves every document type. The unchecked cast is possible because this
        // cursor has no fields and never yields a document.
        return (GridMongoCursor<X>)empty;
    }

    /**
     * @param iter Iterator to get values from.
     * @return Cursor.
     */
    @SuppressWarnings("unchecked")
    public static <X extends GridMongoDocument> GridMongoCursor<X> fromIterator(final Iterator<X> iter) {
        assert iter != null;

        return new GridMongoCursor<X>() {
            @Nullable
			@Override
            public X next() {
                // The end is reported as null instead of the iterator's NoSuchElementException.
                // size() is not overridden, so it reports -1.
                if (!iter.hasNext())
                    return null;

                return iter.next();
            }

            @Override public void close() { }

            /** {@inheritDoc} */
            @Override public String toString() {
                return "GridMongoCursor[ITERATOR]";
            }
        };
    }

    /**
     * Cursor from collection.
     *
     * @param col Collection.
     * @return Cursor.
     */
    public static <X extends GridMongoDocument> GridMongoCursor<X> fromCollection(@Nullable final Collection<X> col) {
        // F.isEmpty covers both null and an empty collection; both get the shared empty cursor.
        if (F.isEmpty(col))
            return empty();

        // The count is taken once, at creation. next() relies on it rather than on iter.hasNext().
        // For three elements, size() goes 3, 2, 1, 0 across the calls, and the fourth next()
        // returns null.
        final int size = col.size();

        final Iterator<X> iter = col.iterator();

        return new GridMongoCursor<X>() {
            private int cnt = size;

            @Nullable
			@Override
            public X next() {
                if (cnt == 0)
                    return null;

                cnt--;

                return iter.next();
            }

            @Override public int size() {
                return cnt;
            }

            @Override public void close() { }

            /** {@inheritDoc} */
            @Override public String toString() {
                return "GridMongoCursor[COLLECTION, size=" + cnt + ']';
            }
        };
    }

    /**
     * Predicate filtered cursor.
     *
     * @param cursor Target cursor.
     * @param p Predicate.
     * @return Cursor.
     */
    @SuppressWarnings("unchecked")
    public static <X extends GridMongoDocument> GridMongoCursor<X> filtered(final GridMongoCursor<X> cursor, @Nullable
        final GridPredicate<X> p) {
        assert cursor != null;

        // With no predicate, the same cursor object is returned, not a wrapper.
        if (p == null)
            return cursor;

        return new GridMongoCursor<X>() {
            @Nullable
            @Override
            public X next() throws GridException {
                X next;

                // Pulls from the inner cursor until the predicate accepts a document or the inner
                // cursor returns null, so one call may consume many inner documents. size() stays
                // -1 because the filtered count is not known ahead of time.
                do {
                    next = cursor.next();
                }
                while (next != null && !p.apply(next));

                return next;
            }

            @Override
            public void close() {
                // Closing the filter closes the wrapped cursor as well.
                cursor.close();
            }

            /** {@inheritDoc} */
            @Override public String toString() {
                return "GridMongoCursor[FILTERED, cursor=" + cursor + ", predicate=" + p + ']';
            }
        };
    }

    /**
     * Single value cursor.
     *
     * @param doc Document.
     * @return Cursor.
     */
    public static <X extends GridMongoDocument> GridMongoCursor<X> fromDocument(@Nullable final X doc) {
        // A null document gives the shared empty cursor, not a cursor that yields null.
        if (doc == null)
            return empty();

        return new GridMongoCursor<X>() {
            private boolean hasNext = true;

            @Nullable
			@Override
            public X next() {
                if (!hasNext)
                    return null;

                hasNext = false;

                return doc;
            }

            @Override
            public int size() {
                return hasNext ? 1 : 0;
            }

            @Override
            public void close() {
                // Closing marks the document as consumed, so afterwards next() returns null and
                // size() returns 0.
                hasNext = false;
            }

            /** {@inheritDoc} */
            @Override public String toString() {
                return "GridMongoCursor[SINGLE, size=" + size() + ']';
            }
        };
    }

    /**
     * Array cursor.
     *
     * @param docs Documents.
     * @param size Size of array to read.
     * @return Cursor.
     */
    @SuppressWarnings("unchecked")
    public static <X extends GridMongoDocument> GridMongoCursor<X> fromArray(final X[] docs, final int size) {
        // An empty or null array, or a zero size, gives the empty cursor. A negative size passes
        // this test and is caught only by the assertion below.
        if (F.isEmpty(docs) || size == 0)
            return empty();

        // Only the first size elements are served. For example, with an array of length 10 and
        // size 4, next() returns docs[0] through docs[3] and then null, while size() counts down
        // from 4 as 4 - pos.
        assert size > 0 && size <= docs.length : size + " " + docs.length;
        return new GridMongoCursor<X>() {
            private int pos;

            @Nullable
			@Override
            public X next() {
                if (pos == size)
                    return null;

                return docs[pos++];
            }

            @Override public int size() {
                return size - pos;
            }

            @Override public void close() { }

            /** {@inheritDoc} */
            @Override public String toString() {
                return "GridMongoCursor[ARRAY, size=" + size() + ']';
            }
        };
    }

    /** {@inheritDoc} */
    @Override public abstract D next() throws GridException;

    /**
     * @return Number of remaining documents, or {@code -1} if unknown.
     */
    public int size() {
        // Default for cursors that do not track a remaining count.
        return -1;
    }

    /** {@inheritDoc} */
    @Override public abstract void close();
}
