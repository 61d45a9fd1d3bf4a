package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Comparator;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.typedef.C1;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.jetbrains.annotations.Nullable;

/**
 * Sort aggregate.
 */
public class GridMongoSortAggregate extends GridMongoAggregate implements GridMongoSortAware {
    /** Document count above which lazy sort is used; also the lazy sort batch size. */
    public static final int SORT_BATCH_SIZE = 5000;

    /** Sort order. */
    private final GridMongoSortOrder sort;

    /** Whether input is already sorted. */
    private boolean inputSorted;

    /** Sort key comparator. */
    @GridToStringExclude
    protected final Comparator<CompositeSortKey> comp = new Comparator<CompositeSortKey>() {
        // Compares field by field, and the first unequal field decides. A true entry in
        // sort.order() reverses the natural comparison for that field.
        @Override public int compare(CompositeSortKey k1, CompositeSortKey k2) {
            for (int i = 0; i < sort.fieldsNumber(); i++) {
                // getValue scans the document only on first use of each field, so later
                // comparisons reuse the cached value.
                int res = k1.getValue(i).compareTo(k2.getValue(i));

                if (res != 0) {
                    if (sort.order()[i])
                        res = res < 0 ? 1 : -1;

                    return res;
                }
            }

            return 0;
        }
    };

    /** Local reducer passing already sorted input through. */
    private static final GridMongoAggregate LOCAL_REDUCER = new GridMongoAggregate(AGG_SORT_REDUCER) {
        // Returns its input unchanged. local() uses it, so no re-sorting happens in the local
        // step.
        @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext exec,
            GridMongoCursor<GridMongoDocument> cursor) {
            return cursor;
        }

        /** {@inheritDoc} */
        @Override public boolean createsCompressedDocuments() {
            return false;
        }
    };

    /**
     * Constructor.
     * @param sort Sort order.
     */
    public GridMongoSortAggregate(GridMongoSortOrder sort) {
        this(AGG_SORT, sort);
    }

    /**
     * Constructor.
     *
     * @param type Type.
     * @param sort Sort order.
     */
    protected GridMongoSortAggregate(byte type, GridMongoSortOrder sort) {
        super(type);

        this.sort = sort;
    }

    /** {@inheritDoc} */
    @Override public GridMongoSortOrder sortOrder() {
        return sort;
    }

    /** {@inheritDoc} */
    @Override public boolean fieldsOrderImportant() {
        return true;
    }

    /** {@inheritDoc} */
    @Override public boolean inputSorted() {
        return inputSorted;
    }

    /** {@inheritDoc} */
    @Override public void inputSorted(boolean inputSorted) {
        this.inputSorted = inputSorted;
    }

    /** {@inheritDoc} */
    @Override public GridMongoSortAware inSort() {
        return this;
    }

    /** {@inheritDoc} */
    @Override public GridMongoSortAggregate outSort() {
        return this;
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx,
        GridMongoCursor<GridMongoDocument> cursor) throws GridException {

        // Input already in this order is returned without buffering.
        if (inputSorted())
            return cursor;

        // A size of -1 means the size is unknown. The buffer then starts at 64 and doubles when
        // full, for example 64 → 128 → 256.
        GridMongoDocument[] res = new GridMongoDocument[cursor.size() != -1 ? cursor.size() : 64];
        int cnt = 0;
        GridMongoDocument doc;

        try {
            while ((doc = cursor.next()) != null) {
                if (cnt == res.length)
                    res = Arrays.copyOf(res, cnt << 1);

                res[cnt++] = doc;
            }
        } finally {
            // The input is closed once drained, even on failure. Only the buffered documents are
            // used afterwards.
            cursor.close();
        }

        if (cnt == 0)
            return GridMongoCursor.empty();

        if (cnt == 1)
            return GridMongoCursor.fromDocument(res[0]);

        // Up to SORT_BATCH_SIZE documents are sorted at once with cached keys. Larger inputs keep
        // only encoded field positions and are sorted in batches as the cursor advances.
        return cnt <= SORT_BATCH_SIZE ? fullSort(ctx, res, cnt) : lazySort(ctx, res, cnt);
    }

    /**
     * Lazy sort.
     *
     * @param ctx Execution context.
     * @param docs Documents.
     * @param cnt Number of documents.
     * @return Sorted cursor.
     */
    private GridMongoCursor<GridMongoDocument> lazySort(final GridMongoExecutionContext ctx, final GridMongoDocument[] docs,
        final int cnt) {
        // Each row holds the document index followed by encoded positions of its sort fields.
        int[][] idxs = new int[cnt][sort.fieldsNumber() + 1];

        // One finder serves every document, and findFields resets its per-document state.
        FieldsFinder finder = new FieldsFinder(ctx);

        for (int i = 0; i < idxs.length; i++) {
            // Column 0 keeps the original index so a sorted row maps back to its document.
            idxs[i][0] = i;

            finder.findFields(ctx.scanner(docs[i].bytes()), idxs[i]);
        }

        final GridMongoUtil.LazySorter<int[]> sorter = new GridMongoUtil.LazySorter<>(idxs, SORT_BATCH_SIZE,
            new Comparator<int[]>() {
            @Override public int compare(int[] arr1, int[] arr2) {
                // Scanners are created per comparison. Each row stores only fieldsNumber + 1 ints
                // rather than copied values.
                GridMongoDocumentScanner sc1 = ctx.scanner(docs[arr1[0]].bytes());
                GridMongoDocumentScanner sc2 = ctx.scanner(docs[arr2[0]].bytes());

                for (int i = 0; i < sort.fieldsNumber(); i++) {
                    // An encoded position of 0 means the field was not found, and that field
                    // compares as null. val1 is copied into a standalone value, while val2 is
                    // compared in place at its scanner position.
                    GridMongoValueAdapter val1 = arr1[i + 1] == 0 ? GridMongoValueAdapter.VALUE_NULL :
                        GridMongoValueAdapter.copyValue(ctx, GridMongoUtil.setEncodedPosition(sc1, arr1[i + 1]));

                    GridMongoValue val2;

                    if (arr2[i + 1] == 0)
                        val2 = GridMongoValueAdapter.VALUE_NULL;
                    else
                        val2 = GridMongoUtil.setEncodedPosition(sc2, arr2[i + 1]);

                    int res = val1.compareTo(val2);

                    if (res != 0) {
                        if (sort.order()[i])
                            res = res < 0 ? 1 : -1;

                        return res;
                    }
                }

                return 0;
            }
        });

        return new GridMongoCursor<GridMongoDocument>() {
            private int next;

            @Override public GridMongoDocument next() {
                if (next == cnt)
                    return null;

                // The next batch is sorted only when the cursor moves past the last sorted index.
                if (next > sorter.lastSorted()) {
                    sorter.sortNext();

                    assert next <= sorter.lastSorted();
                }

                int docIdx = idxs[next][0];

                // Rows and documents are released once returned, so each document is yielded only
                // once and can be collected.
                idxs[next] = null;

                GridMongoDocument doc = docs[docIdx];

                docs[docIdx] = null;

                next++;

                return doc;
            }

            @Override public int size() {
                return cnt - next;
            }

            @Override public void close() {
                // NoOp.
            }
        };
    }

    /**
     * Full sort.
     *
     * @param ctx Execution context.
     * @param docs Documents.
     * @param cnt Number of documents.
     * @return Cursor.
     */
    private GridMongoCursor<GridMongoDocument> fullSort(GridMongoExecutionContext ctx, GridMongoDocument[] docs, int cnt) {
        CompositeSortKey[] keys = new CompositeSortKey[cnt];

        for (int i = 0; i < cnt; i++)
            keys[i] = new CompositeSortKey(docs[i], ctx);

        // Arrays.sort on objects is stable, so documents with equal keys keep their input order.
        Arrays.sort(keys, comp);

        for (int i = 0; i < cnt; i++)
            docs[i] = keys[i].document();

        // Only the first cnt entries are used, because doubling can leave the array larger than
        // the number of documents.
        return GridMongoCursor.fromArray(docs, cnt);
    }

    /**
     * @return Local reducer.
     */
    public static GridMongoAggregate localReducer() {
        return LOCAL_REDUCER;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate remote() {
        return this;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate local() {
        return LOCAL_REDUCER;
    }

    /**
     * Creates and returns new comparable cursor.
     *
     * @param cursor Mongo cursor.
     * @return Comparable cursor.
     */
    public ComparableCursor comparable(GridMongoCursor<GridMongoDocument> cursor) {
        return new ComparableCursor(cursor);
    }

    /**
     * Checks whether first document equals to or goes before the second one in this sort order.
     *
     * @param ctx Execution context.
     * @param doc1 First document.
     * @param doc2 Second document.
     * @return {@code True} if first document equals to or goes before the second one.
     */
    public boolean equalsOrBefore(GridMongoExecutionContext ctx, GridMongoDocument doc1, GridMongoDocument doc2) {
        // Keys equal in every field count as "before". For example, ascending on one field with
        // doc1 = 5 and doc2 = 3 gives res > 0, so the result is false.
        CompositeSortKey k1 = new CompositeSortKey(doc1, ctx);
        CompositeSortKey k2 = new CompositeSortKey(doc2, ctx);

        for (int i = 0; i < sort.fieldsNumber(); i++) {
            int res = k1.getValue(i).compareTo(k2.getValue(i));

            if (res != 0)
                return res > 0 ?
                    sort.order()[i] :
                    !sort.order()[i];
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        // readFrom rebuilds a type 4 aggregate from this sort order alone.
        sort.writeTo(out);
    }

    /**
     * Reads aggregate from input.
     * @param in Input.
     * @return Aggregate.
     * @throws IOException If failed.
     */
    public static GridMongoSortAggregate readFrom(DataInput in) throws IOException {
        return new GridMongoSortAggregate(GridMongoSortOrder.readFrom(in));
    }

    /**
     * Finds required sort keys in document.
     */
    private class FieldsFinder extends C1<GridMongoDocumentScanner, Void> {
        /** Execution context. */
        private final GridMongoExecutionContext ctx;

        /** Encoded positions of found fields. */
        private int[] vals;

        /** Index of current field in {@code vals}. */
        private int curField;

        /** Current best value of the field. */
        private GridMongoValueAdapter curVal;

        /**
         * Constuctor.
         * @param ctx Context.
         */
        private FieldsFinder(GridMongoExecutionContext ctx) {
            this.ctx = ctx;
        }

        /**
         * Main method.
         * @param sc Scanner.
         * @param vals Array to store encoded field positions into.
         */
        void findFields(GridMongoDocumentScanner sc, int[] vals) {
            this.vals = vals;

            for (int i = 0; i < sort.fieldsNumber(); i++)
                findField(sc, i);
        }

        /**
         * Finds single field.
         *
         * @param sc Scanner.
         * @param idx Field index in sort order.
         */
        private void findField(GridMongoDocumentScanner sc, int idx) {
            // Column 0 of vals holds the document index, so field idx is stored at idx + 1.
            curField = idx + 1;

            curVal = null;

            // Rewinds to the start of the document before each field lookup.
            sc.position(0, true);

            // findValues may call apply more than once for a field. The best match for the field's
            // order is kept.
            GridMongoUtil.findValues(this, sc, sort.fields()[idx], false, 0);
        }

        /** {@inheritDoc} */
        @Override public Void apply(GridMongoDocumentScanner sc) {
            // A 0 means no match yet, which is the same value lazySort reads as a null field.
            if (vals[curField] == 0)
                vals[curField] = GridMongoUtil.encodePosition(sc);
            else {
                // The current best is copied only when a second match appears. The scanner
                // position is restored so findValues resumes where it was.
                if (curVal == null) {
                    int pos = sc.position();

                    curVal = GridMongoValueAdapter.copyValue(ctx, GridMongoUtil.setEncodedPosition(sc, vals[curField]));

                    sc.position(pos, false);
                }

                int cmp = curVal.compareTo(sc);

                // For reversed order a larger value replaces the current one, otherwise a smaller
                // one does. Multiple matches therefore sort by their maximum or minimum
                // respectively.
                if (cmp != 0 && (sort.order()[curField - 1] ? cmp < 0 : cmp > 0)) {
                    curVal = GridMongoValueAdapter.copyValue(ctx, sc);

                    vals[curField] = GridMongoUtil.encodePosition(sc);
                }
            }

            return null;
        }
    }

    /**
     * Wrapper above document with sort key.
     */
    protected class CompositeSortKey extends C1<GridMongoDocumentScanner, Void> {
        /** Document. */
        private GridMongoDocument doc;

        /** Document scanner. */
        private final GridMongoDocumentScanner sc;

        /** Cached field values. */
        private final GridMongoValueAdapter[] vals;

        /** Current best value of the field being searched. */
        private GridMongoValueAdapter currVal;

        /** Order of the field being searched. */
        private boolean currOrder;

        /** Document metadata. */
        private final GridMongoDocumentMetadata docMeta;

        /**
         * Constructor.
         *
         * @param doc Document.
         * @param docMeta Document metadata.
         */
        protected CompositeSortKey(GridMongoDocument doc, GridMongoDocumentMetadata docMeta) {
            this.doc = doc;
            this.docMeta = docMeta;

            sc = docMeta.scanner(doc.bytes());
            vals = new GridMongoValueAdapter[sort.fieldsNumber()];
        }

        /**
         * Gets value by index.
         * @param idx Field index.
         * @return Value.
         */
        private GridMongoValueAdapter getValue(int idx) {
            // Each field is scanned at most once per key and cached afterwards.
            if (vals[idx] == null) {
                currVal = null;

                currOrder = sort.order()[idx];

                sc.position(0, true);

                GridMongoUtil.findValues(this, sc, sort.fields()[idx], false, 0);

                // A missing field is cached as VALUE_NULL, so it compares as null and is not
                // searched again.
                vals[idx] = currVal == null ? GridMongoValueAdapter.VALUE_NULL : currVal;
            }

            return vals[idx];
        }

        /** {@inheritDoc} */
        @Override public Void apply(GridMongoDocumentScanner sc) {
            if (currVal == null)
                currVal = GridMongoValueAdapter.copyValue(docMeta, sc);
            else {
                int cmp = currVal.compareTo(sc);

                // Same rule as FieldsFinder: reversed order keeps the larger match, otherwise the
                // smaller.
                if (cmp != 0 && (currOrder ? cmp < 0 : cmp > 0))
                    currVal = GridMongoValueAdapter.copyValue(docMeta, sc);
            }

            return null;
        }

        /**
         * @return Document.
         */
        protected GridMongoDocument document() {
            return doc;
        }
    }

    /**
     * Comparable cursor.
     */
    public class ComparableCursor extends GridMongoCursor<GridMongoDocument> implements Comparable<ComparableCursor> {
        /** Underlying cursor. */
        private final GridMongoCursor<GridMongoDocument> cursor;

        /** Head document key. */
        private CompositeSortKey head;

        /** Whether underlying cursor is exhausted. */
        private boolean finished;

        /**
         * Constructor.
         * @param cursor Mongo cursor.
         */
        public ComparableCursor(GridMongoCursor<GridMongoDocument> cursor) {
            this.cursor = cursor;
        }

        /**
         * Fetches next item.
         *
         * @throws GridException If failed.
         */
        public void fetchNext() throws GridException {
            GridMongoDocument doc = cursor.next();

            if (doc == null) {
                head = null;
                finished = true;
            }
            else
                head = new CompositeSortKey(doc, GridMongoUtil.UNCOMPRESSED_META);
        }

        /** {@inheritDoc} */
        @Override public int compareTo(ComparableCursor o) {
            // A cursor with no head sorts after any cursor that still has one.
            if (head == null) {
                if (o.head == null)
                    return 0;

                return 1;
            }

            if (o.head == null)
                return -1;

            return comp.compare(head, o.head);
        }

        /** {@inheritDoc} */
        @Nullable @Override public GridMongoDocument next() throws GridException {
            CompositeSortKey h = head;

            // A null head with the cursor not finished means fetchNext was never called. The
            // recursion ends because fetchNext sets either head or finished.
            if (h == null) {
                if (!finished) {
                    fetchNext();

                    return next();
                }

                return null;
            }

            // Advances before returning so head always reflects the next document for compareTo.
            fetchNext();

            return h.doc;
        }

        /** {@inheritDoc} */
        @Override public void close() {
            cursor.close();
        }
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        return false;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoSortAggregate.class, this);
    }
}
