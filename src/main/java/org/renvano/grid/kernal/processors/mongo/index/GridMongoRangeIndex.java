/*
 * Keeps a sorted, multi-field secondary index over collection entries in a concurrent tree map
 * that can be snapshotted, and turns query filters into lower and upper lookup keys with a scan
 * cost and a sort mode. Each document is scanned for the indexed field paths. Arrays fan a
 * document out into one index row per combination of distinct values. Rows are written under the
 * update lock, and put and remove pass the entry on to nextIndex() when there is one. Until init
 * finishes, removed keys are collected in rmv so that cursor entries removed concurrently are not
 * left in the tree, and indexFilter declines to serve until then. Reads run over a cloned tree,
 * and duplicates are filtered once any document has produced more than one row.
 */
package org.renvano.grid.kernal.processors.mongo.index;

import edu.stanford.ppl.concurrent.SnapTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentNavigableMap;

import org.apache.commons.collections.IteratorUtils;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAware;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoSingleValueFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoTreeFilter;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.lang.utils.GridConcurrentHashSet;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.h2.util.IntArray;
import org.jetbrains.annotations.Nullable;

/**
 * Range index whose tree keys are tuples of indexed field values. Field paths are held in a trie
 * of Field nodes, and a node's id is its position in the key and in reversed.
 */
public class GridMongoRangeIndex extends GridMongoIndex<GridMongoRangeIndex.Filter> {
    /**
     * Index entries sorted by {@link #cmp}, then by range ID.
     */
    private final SnapTreeMap<GridMongoSearchKey, GridMongoIndexedEntry> tree;

    /** Keys removed while the index is being initialized, {@code null} once initialized. */
    private volatile GridConcurrentHashSet<GridMongoCacheKey> rmv;

    /**
     * Root of the path trie; its name is null. A node with id >= 0 ends an indexed path, and id -1
     * marks a segment that only leads to deeper indexed paths.
     */
    private final Field rootField;
    /**
     * Key position of a top-level _id field, or -1 when _id is not indexed. skippableWhenSparse
     * ignores this position, so a row holding only _id still counts as empty.
     */
    private final int idIdx;
    /**
     * Compares index columns only, honouring reversed; the tree comparator adds the range ID
     * tie-break on top of it.
     */
    private final Comparator<GridMongoSearchKey> cmp;
    private final boolean[] reversed;
    private final boolean sparse;
    /**
     * Set once any document yields more than one row and never cleared; snapshot readers check it
     * to add deduplication.
     */
    private boolean multikey;

    /**
     * @param name index name
     * @param col collection
     * @param pk {@code true} for primary key
     * @param sparse {@code true} means skip entries having all key components null.
     * @param fieldPaths Paths of indexed fields.
     * @param reversed Reverse order flags for indexed fields.
     */
    public GridMongoRangeIndex(String name, GridMongoIndexedCollection col, boolean pk, boolean sparse,
        final Collection<GridMongoByteBuffer> fieldPaths, final boolean... reversed) {
        super(name, col, pk);
        // One reversed flag per path, and at least one path; lookupKey reads bound[0]
        // unconditionally.
        assert fieldPaths.size() == reversed.length;
        assert !fieldPaths.isEmpty();

        this.sparse = sparse;

        // Paths get ids 0, 1, 2… in iteration order, so key position i is the i-th path and uses
        // reversed[i]; addPath throws on a repeated path.
        this.rootField = new Field(null);
        int fieldId = 0;
        for (GridMongoByteBuffer fieldPath : fieldPaths)
            rootField.addPath(fieldPath, 0, fieldId++);

        this.reversed = reversed;

        // get only looks at direct children of the root, so only a top-level _id is found.
        Field idField = rootField.get(GridMongoUtil._ID);
        idIdx = idField != null ? idField.id : -1;

        cmp = new GridMongoComparator(reversed, true);
        // A non-null rmv means the index is still being built; init sets it to null when done.
        rmv = new GridConcurrentHashSet<>();
        tree = new SnapTreeMap<GridMongoSearchKey, GridMongoIndexedEntry>(
            new Comparator<GridMongoSearchKey>() {
            @Override public int compare(GridMongoSearchKey o1, GridMongoSearchKey o2) {
                // This is important for index correctness.
                // We always must compare by index columns first.
                int res = cmp.compare(o1, o2);

                // Rows of different documents with equal index columns would collide without this
                // tie-break. For example, two entries both with a = 5 and range IDs 7 and 9 order
                // as 7 before 9, so both are kept.
                if (res == 0 && (o1 instanceof GridMongoCollectionEntry) && (o2 instanceof GridMongoCollectionEntry)) {
                    // If two collection entries have the same index data,
                    // then compare by range ID.
                    long r1 = ((GridMongoCollectionEntry) o1).key().rangeId();
                    long r2 = ((GridMongoCollectionEntry) o2).key().rangeId();

                    return r1 == r2 ? 0 : r1 > r2 ? 1 : -1;
                }

                return res;
            }}) {
            // For a LookupKey probe the key's own compareTo is used instead of the comparator, so
            // the biased bound decides where it falls among equal keys.
            @Override protected Comparable<? super GridMongoSearchKey> comparable(Object key) {
                return key instanceof LookupKey ? (LookupKey)key : super.comparable(key);
            }

            // A non-null value replaces the node's key. Every insert here passes the same entry as
            // both key and value, so after a replacing put the stored key is the new entry rather
            // than the one first inserted.
            protected void afterNodeUpdate_nl(SnapTreeMap.Node<GridMongoSearchKey, GridMongoIndexedEntry> node, Object val) {
                if (val != null)
                    node.key = (GridMongoSearchKey)val;
            }
        };
    }

    /**
     * pk and idIdx are not compared; idIdx follows from the field trie anyway.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GridMongoRangeIndex that = (GridMongoRangeIndex)o;

        return name().equals(that.name())
            && rootField.equals(that.rootField)
            && Arrays.equals(reversed, that.reversed)
            && sparse == that.sparse;
    }

    /** {@inheritDoc} */
    @Override public int size() {
        // Counts index rows, not documents; a document that fans out over arrays adds one per
        // combination.
        return tree.size();
    }

    /**
     * Walks the index trie and the filter tree side by side. An interior field (id -1) recurses
     * only into a tree filter, and an indexed field hands its filter to getValuesFromFilter.
     */
    private void matchFields(Field field, GridMongoTreeFilter fltr,
        BiasedComparableValue[] lower, BiasedComparableValue[] upper) {
        if (fltr.childCount() == 0)
            return;

        for (int i = 0; i < field.childCnt; i++) {
            final Field childField = field.children[i];

            assert childField != null;

            GridMongoFilter childFltr = fltr.getChildByName(childField.fieldName);

            if (childFltr != null) {
                if (childField.id == -1) {
                    // Tree filter.
                    if (childFltr.type() == GridMongoFilter.TREE)
                        matchFields(childField, (GridMongoTreeFilter) childFltr, lower, upper);
                }
                else getValuesFromFilter(childField, childFltr, lower, upper);
            }
        }
    }

    /**
     * @param field Field.
     * @param fltr Filter.
     * @param lower Array of lower bound field values.
     * @param upper Array of upper bound field values.
     */
    private void getValuesFromFilter(Field field, GridMongoFilter fltr, BiasedComparableValue[] lower, BiasedComparableValue[] upper) {
        // Narrows lower[id] and upper[id] to the tightest bound seen. Bias 1 places a bound after
        // equal keys, which excludes them; bias -1 places it before, which includes them on the
        // lower side. On a reversed field larger values sort first, so GT and GTE fill the upper
        // array and LT and LTE fill the lower array.
        int id = field.id;
        assert id >= 0 && id < reversed.length: id;
        boolean rvrsd = reversed[id];
        BiasedComparableValue bv;
        BiasedComparableValue[] bound;

        switch (fltr.type()) {
            case GridMongoFilter.AND:
                // Each conjunct narrows the same bounds in turn.
                for (int i = 0; i < fltr.size(); i++)
                    getValuesFromFilter(field, fltr.get(i), lower, upper);

                break;

            case GridMongoFilter.TREE:
                // The field is indexed and also has indexed children. Its own current filter gives
                // its bounds, then matchFields picks up bounds for the nested fields.
                GridMongoTreeFilter treeFltr = (GridMongoTreeFilter) fltr;
                fltr = treeFltr.currentFilter();

                if (fltr != null) {
                    assert fltr.type() != GridMongoFilter.TREE;
                    getValuesFromFilter(field, fltr, lower, upper);
                }

                matchFields(field, treeFltr, lower, upper);
                break;

            case GridMongoFilter.GT:
            case GridMongoFilter.GTE:
                bound = rvrsd ? upper : lower;
                bv = BiasedComparableValue.comparable(
                    fltr.type() == GridMongoFilter.GT ? 1 : -1, rvrsd, value(fltr));
                // Keeps the larger lower bound. With x > 3 already held as (3, +1) and x >= 5
                // arriving as (5, -1), compare returns a negative result, so the bound becomes 5
                // inclusive.
                if (bound[id] == null || bound[id].compare(bv) < 0)
                    bound[id] = bv;

                break;

            case GridMongoFilter.LT:
            case GridMongoFilter.LTE:
                bound = rvrsd ? lower : upper;
                bv = BiasedComparableValue.comparable(
                    fltr.type() == GridMongoFilter.LT ? -1 : 1, rvrsd, value(fltr));
                // Keeps the smaller upper bound, mirroring the lower-bound case above.
                if (bound[id] == null || bound[id].compare(bv) > 0)
                    bound[id] = bv;

                break;

            case GridMongoFilter.EQ:
            case GridMongoFilter.DOC_EQ:
                // Equality gives both bounds, placed just before and just after the equal keys. On
                // a reversed field the stored bias is the opposite one because compareTo flips the
                // sign afterwards.
                bv = BiasedComparableValue.comparable(rvrsd ? 1 : -1, rvrsd, value(fltr));
                if (lower[id] == null || lower[id].compare(bv) < 0)
                    lower[id] = bv;

                bv = BiasedComparableValue.comparable(rvrsd ? -1 : 1, rvrsd, value(fltr));
                if (upper[id] == null || upper[id].compare(bv) > 0)
                    upper[id] = bv;

                break;

            // Other filter types give no bounds.
            default:
                break;
        }
    }

    /**
     * @param fltr Filter.
     * @return Value.
     */
    private static GridMongoValueAdapter value(GridMongoFilter fltr) {
        // Reached only for the comparison and equality types, which are cast to single-value
        // filters here.
        return ((GridMongoSingleValueFilter) fltr).value();
    }

    /** {@inheritDoc} */
    @Nullable @Override public Filter indexFilter(GridMongoFilter fltr, @Nullable GridMongoSortAware sort) {
        // The tree is incomplete while init is running, so no index plan is offered.
        if (rmv != null)
            return null;

        LookupKey lowerKey = null;
        LookupKey upperKey = null;

        if (fltr != null && fltr.type() == GridMongoFilter.TREE) {
            BiasedComparableValue[] lower = new BiasedComparableValue[reversed.length];
            BiasedComparableValue[] upper = new BiasedComparableValue[reversed.length];
            matchFields(rootField, (GridMongoTreeFilter) fltr, lower, upper);

            // A side with no bound on the leading field gets a null key, meaning unbounded.
            lowerKey = lookupKey(lower, true);
            upperKey = lookupKey(upper, false);
        }

        GridMongoIndexSort idxSort = GridMongoIndexSort.NONE;
        if (sort != null)
            idxSort = indexSort(sort);

        boolean fltrMatched = lowerKey != null || upperKey != null;
        if (!fltrMatched && idxSort == GridMongoIndexSort.NONE)
            return null;

        int n = tree.size();
        // A range probe costs about log2 of the row count and a full scan costs the row count. For
        // example, 1024 rows give 10 and 1024.
        double cost = fltrMatched ? safeLog2(n) : n;

        // Penalize the index if it cannot provide the requested sort order.
        if (sort != null && idxSort == GridMongoIndexSort.NONE)
            cost += 0.01 * n * safeLog2(n);

        return new Filter(this, fltr, cost, lowerKey, upperKey, idxSort);
    }

    /**
     * Inputs below 2 give 1, so an empty or one-row index costs 1 instead of 0 or negative
     * infinity.
     */
    private static double safeLog2(final double b) {
        if (b < 2)
            return 1;
        return Math.log(b) / Math.log(2);
    }

    /**
     * Only the leading field decides whether a side is bounded. Later unbounded fields are filled
     * in place in the passed array. For index (a, b) and a >= 5 the lower key becomes (5
     * before-equal, MIN before-equal). On a reversed field the lower key gets MAX, because MAX
     * sorts first there.
     */
    @Nullable private LookupKey lookupKey(BiasedComparableValue[] bound, boolean lower) {
        if (bound[0] == null) // field did not present, it is not a valid range condition
            return null;

        for (int i = 1; i < bound.length; i++) {
            boolean r = reversed[i];
            if (bound[i] == null)
                // MIN and MAX are important if condition with several fields is used.
                bound[i] = BiasedComparableValue.comparable(
                        r ^ lower ? -1 : 1, r, (r ^ lower ? GridMongoValueAdapter.VALUE_MIN : GridMongoValueAdapter.VALUE_MAX));
        }

        return new LookupKey(bound);
    }

    /**
     * Turns an existing key into a probe over all of its fields, with bias 0 on all but the last,
     * so equal leading values fall through to the next field. The last field always sorts before
     * equal values once reversed is applied. As a result the range runs from lower inclusive up
     * to, but not including, upper.
     */
    private LookupKey lookupKey(final GridMongoSearchKey bound0, final boolean lower) {
        final BiasedComparableValue[] bound = new BiasedComparableValue[bound0.fields()];
        final int last = bound.length - 1;
        for (int i = 0; i <= last; i++) {
            int bias = 0;

            if (i == last)
                // Only the last field is biased, depending on whether
                // the field in index is reversed or not.
                bias = reversed[i] ? 1 : -1;

            bound[i] = BiasedComparableValue.comparable(bias, reversed[i], bound0, i);
        }

        return lookupKey(bound, lower);
    }

    /**
     * Probe key used only for searching, never stored. Its last position always carries a nonzero
     * bias, so comparing it with a stored key is never 0 and the exclusive sub-map bounds drop
     * nothing through equality.
     */
    static class LookupKey extends GridMongoSearchKey implements Comparable<GridMongoSearchKey> {
        private final BiasedComparableValue[] key;

        private LookupKey(final BiasedComparableValue[] key) {
            this.key = key;
        }

        @Override
        public GridMongoValue fieldValue(final int idx) {
            return key[idx].value();
        }

        public BiasedComparableValue biasedValue(int idx) {
            return key[idx];
        }

        @Override
        public GridMongoValueAdapter comparableValue(final int fieldIdx) {
            return key[fieldIdx].value();
        }

        @Override
        public int fields() {
            return key.length;
        }

        @Override
        public int compareTo(GridMongoSearchKey o) {
            for (int i = 0; i < key.length; i++) {
                // Only the probe's own field count is compared, so a shorter probe matches by
                // prefix.
                int res = key[i].compareTo(o.fieldValue(i));
                if (res != 0)
                    return res;
            }

            return 0;
        }
    }

    /**
     * Both keys are dereferenced, so neither may be null. No sort is offered and the cost is the
     * logarithmic probe cost.
     */
    public Filter indexFilter(GridMongoSearchKey lower, GridMongoSearchKey upper) {
        return new Filter(this, null, safeLog2(tree.size()),
            lookupKey(lower, true), lookupKey(upper, false), GridMongoIndexSort.NONE);
    }

    /**
     * Expands one document into its index rows, one for each combination of distinct values across
     * the indexed fields. Each row stores, for every key position, the encoded scanner position of
     * its value, or 0 where the field was not found.
     */
    List<GridMongoIndexedEntry> keys(GridMongoCollectionEntry entry) {
        assert !(entry instanceof GridMongoIndexedEntry);

        GridMongoDocumentScanner sc = col.documentMetadata().scanner(entry.bytes());

        int len = reversed.length;
        IntArray[] vals = new IntArray[len];

        // Gives the positions of every distinct value per key position. vals[i] stays null when
        // field i is absent.
        boolean hasDocVal = findKeyValues(col.documentMetadata(), sc, rootField, false, vals);

        int combinations = 1;

        // Product of the distinct value counts. For example, tags [a, b] and sizes [x, y] give 4
        // rows, while absent fields count as 1.
        for (IntArray v : vals) {
            if (v != null)
                combinations *= v.size();
        }

        assert combinations > 0 : combinations;

        // optimization for most frequent case when there is only one entry for this key
        if (combinations == 1) {
            GridMongoIndexedEntry resEntry;
            if (len == 1)
                resEntry = GridMongoIndexedEntry.singleField(col.documentMetadata(), hasDocVal, entry,
                    vals[0] == null ? 0 : vals[0].get(0));
            else {
                int[] arr = new int[len];
                for (int i = 0; i < len; i++)
                    arr[i] = vals[i] == null ? 0 : vals[i].get(0);
                resEntry = GridMongoIndexedEntry.multiField(col.documentMetadata(), hasDocVal, entry, arr);
            }
            return Collections.singletonList(resEntry);
        }

        // Cartesian product built in place. Row 0 starts all zero, and each field multiplies the
        // row count by its value count.
        int[][] res = new int[combinations][];

        // Fill first
        res[0] = new int[len];

        int size = 1;

        for (int i = 0; i < len; i++) {
            IntArray valArr = vals[i];

            if (valArr == null)
                continue;

            int valsCnt = valArr.size();

            // Duplicate current set.
            int currSize = size;

            // Each pass copies the current rows valsCnt - 1 times, so size grows by a factor of
            // valsCnt. Example: 2 × 2 values give rows (a,x), (b,x), (a,y), (b,y).
            for (int j = 1; j < valsCnt; j++) {
                for (int k = 0; k < currSize; k++)
                    res[size++] = Arrays.copyOf(res[k], len);
            }

            for (int j = 0; j < size; j++) {
                // Copy pass r receives the field's r-th value. With 3 values and 2 rows so far,
                // rows 0 and 1 get value 0, rows 2 and 3 value 1, and rows 4 and 5 value 2.
                int round = j / currSize;

                res[j][i] = valArr.get(round);
            }
        }

        assert size == combinations;

        ArrayList<GridMongoIndexedEntry> keys = new ArrayList<>();

        for (int i = 0; i < res.length; i++)
            keys.add(len == 1 ? GridMongoIndexedEntry.singleField(col.documentMetadata(), hasDocVal, entry, res[i][0]) :
                GridMongoIndexedEntry.multiField(col.documentMetadata(), hasDocVal, entry, res[i]));

        return keys;
    }

    /**
     *
     * @param docMeta Document metadata.
     * @param sc GridMongoDocument.
     * @param arr Array to check.
     * @param x Offset to add.
     */
    private static void addIfAbsent(GridMongoDocumentMetadata docMeta, GridMongoDocumentScanner sc, IntArray arr, int x) {
        // Copies the current value before moving the scanner, because comparisons reposition it.
        // An array such as [1, 1] thus yields one row, not two.
        GridMongoValueAdapter v = GridMongoValueAdapter.copyValue(docMeta, sc);

        // IntArrays in field vals are never empty.
        try {
            int size = arr.size();

            for (int i = 0; i < size; i++) {
                assert arr.get(i) != x;

                // If there is equal value, do not add.
                if (v.compareTo(GridMongoUtil.setEncodedPosition(sc, arr.get(i))) == 0)
                    return;
            }

            arr.add(x);
        }
        finally {
            // Puts the scanner back at x, even if comparing throws, so the caller's next()
            // continues from the current field.
            GridMongoUtil.setEncodedPosition(sc, x);
        }
    }

    /**
     * @param docMeta Document metadata.
     * @param sc GridMongoDocument scanner.
     * @param f Field to find.
     * @param inArr {@code true} if field is in array.
     * @param vals Values for fields.
     * @return Found document-specific value or not.
     */
    private static boolean findKeyValues(GridMongoDocumentMetadata docMeta, GridMongoDocumentScanner sc, Field f,
        boolean inArr, IntArray[] vals) {
        // Recursively scans the current document level. Array elements are matched against f
        // itself rather than by name, so each element stands for the array's field. An array
        // directly inside an array is not expanded further, because the array check requires inArr
        // to be false.
        boolean foundDocVal = false;

        while (sc.next()) {
            Field child = inArr ? f : f.get(sc.fieldNameBytes());

            if (child == null)
                continue;

            int pos = sc.position();

            // Check array.
            if (sc.type() == GridMongoValue.TYPE_ARRAY && !inArr) {
                // Elements of the array are scanned with inArr set, so every element is taken as a
                // value of child.
                sc.down();

                if (findKeyValues(docMeta, sc, child, true, vals))
                    foundDocVal = true;

                // Returns the scanner to the array field so the next call to next() moves on to
                // its sibling.
                sc.position(pos, false);

                continue;
            }

            // Record value of indexed field.
            if (child.id != -1) {
                IntArray valArr = vals[child.id];

                // The first value needs no duplicate check; later ones go through addIfAbsent.
                if (valArr == null) {
                    vals[child.id] = valArr = new IntArray();

                    // Dereference GridMongoDocument value.
                    valArr.add(GridMongoUtil.encodePosition(sc));
                }
                else
                    addIfAbsent(docMeta, sc, valArr, GridMongoUtil.encodePosition(sc));

                // Reports whether any recorded value is a sub-document; this flag is passed into
                // every row.
                if (sc.type() == GridMongoValue.TYPE_DOCUMENT)
                    foundDocVal = true;
            }

            // Go down to check if field contains nested doc or array.
            if (child.childCnt != 0 && sc.down()) {
                if (findKeyValues(docMeta, sc, child, false, vals))
                    foundDocVal = true;

                // Go up.
                sc.position(pos, false);
            }
        }

        return foundDocVal;
    }

    /**
     * Unwraps collection entry if passed value is index entry.
     * @param entry Entry to unwrap.
     */
    private static GridMongoCollectionEntry unwrap(GridMongoCollectionEntry entry) {
        // Assumes entry is an indexed entry and fails the cast otherwise; init applies it to every
        // cursor entry.
        return ((GridMongoIndexedEntry) entry).unwrap();
    }

    @Override
    public void put(GridMongoCollectionEntry entry, GridMongoCollectionEntry old) throws GridException, InterruptedException {
        assert entry != null;

        List<GridMongoIndexedEntry> keys = keys(entry);
        int keysCnt = keys.size();

        GridMongoIndexedEntry[] replaced = new GridMongoIndexedEntry[keysCnt];
        boolean[] skipped = new boolean[keysCnt];

        int replacedCnt = 0;

        boolean succeeded = false;

        lockForUpdate();

        int i = 0;

        try {
            // !!! Apply to indexes in strict order.
            for (; i < keysCnt; ++i) {
                GridMongoIndexedEntry k = keys.get(i);

                if (sparse && skippableWhenSparse(k)) {
                    skipped[i] = true;
                    continue;
                }

                // putIfAbsent first, so a collision can be inspected before anything is
                // overwritten.
                GridMongoIndexedEntry old0 = tree.putIfAbsent(k, k);

                if (old0 == null)
                    continue;

                // Replace old.
                replaced[i] = old0;

                ++replacedCnt;

                if (!GridMongoIndexedCollection.eq(old0, old)) {
                    if (!col.awaitSteadyState(old0.key()))
                        continue;

                    throw new GridMongoIndexUpdateException("Unique key violation [entry=" + entry + ", old=" + old +
                        ", old0=" + old0 + ", k=" + k + ']');
                }

                GridMongoIndexedEntry res = tree.put(k, k);

                assert GridMongoIndexedCollection.eq(res, old);
            }

            // Propagate put to the next index.
            GridMongoIndex nextIdx = nextIndex();

            if (nextIdx != null)
                nextIdx.put(entry, old);

            if (old != null) {
                // During init the old key is recorded so the cursor will not reinsert the stale
                // version. The volatile field is read once.
                GridConcurrentHashSet<GridMongoCacheKey> rmv = this.rmv;
                if (rmv != null)
                    rmv.add(old.key());

                List<GridMongoIndexedEntry> olds = keys(old);

                // If old entry has more indexed rows, than new entry, then we have not removed old ones - do it now.
                if (olds.size() > replacedCnt) {
                    final TreeSet<GridMongoIndexedEntry> newSet = new TreeSet<>(tree.comparator());

                    newSet.addAll(keys);

                    assert newSet.size() == keys.size() : keys + " " + newSet;

                    for (GridMongoIndexedEntry old0 : olds) {
                        if (!newSet.contains(old0)) {
                            GridMongoIndexedEntry res = tree.remove(old0);

                            // While init is running the row may legitimately be missing already.
                            assert GridMongoIndexedCollection.eq(res, old) || (res == null && rmv != null) : res + " " + entry;
                        }
                    }
                }
            }

            succeeded = true;
        }
        catch (GridMongoIndexUpdateException e) {
            // Undoes rows 0 to i-1: inserted rows are removed and replaced rows restored. Row i
            // failed before writing anything. If the next index throws this exception, i equals
            // keysCnt and every row of this index is undone.
            for (int j = 0; j < i; ++j) {
                if (skipped[j])
                    continue;
                GridMongoIndexedEntry old0 = replaced[j];

                GridMongoIndexedEntry res = old0 == null ?  // Remove inserted.
                    tree.remove(keys.get(j)) :
                    tree.put(old0, old0);

                assert GridMongoIndexedCollection.eq(res, entry);
            }

            throw e;
        }
        finally {
            // multikey is set only after a successful put that produced more than one row.
            if (succeeded && keysCnt > 1)
                this.multikey = true;

            unlockAfterUpdate();

            if (!succeeded)
                snapshot();
        }
    }

    /**
     * Loads every cursor entry while holding the update lock, skipping keys already removed.
     * Entries removed while the load was running are taken out again. rmv is set to null only on
     * success, so the index stays uninitialized if init throws.
     */
    @Override public void init(GridMongoCursor<GridMongoCollectionEntry> cursor) throws GridException, InterruptedException {
        lockForUpdate();

        try {

            GridConcurrentHashSet rmv = this.rmv;

            for (GridMongoCollectionEntry entry; (entry = cursor.next()) != null;) {
                if (rmv.contains(entry.key()))
                    continue;

                List<GridMongoIndexedEntry> keys = keys(unwrap(entry));

                if (keys.size() > 1) this.multikey = true;

                for (int i = 0, size = keys.size(); i < size; ++i) {
                    GridMongoIndexedEntry k = keys.get(i);

                    if (sparse && skippableWhenSparse(k))
                        continue;

                    GridMongoIndexedEntry old = tree.putIfAbsent(k, k);

                    if (old == null)
                        continue;
                    else if (GridMongoIndexedCollection.eq(old, k))
                        break;

                    // When awaitSteadyState returns false, the same row is retried.
                    if (!col.awaitSteadyState(entry.key())) {
                        i--;
                        continue;
                    }

                    // The conflicting entry was removed meanwhile, so its rows are left for the
                    // cleanup below.
                    if (rmv.contains(entry.key()))
                            break;

                    throw new GridMongoIndexUpdateException("Unique key violation.");
                }

                // If entry was removed during index creation, remove it.
                if (rmv.contains(entry.key())) {
                    for (int i = 0, size = keys.size(); i < size; ++i) {
                        GridMongoIndexedEntry k = keys.get(i);

                        // Removes only if the tree still maps this key to this row, so a newer row
                        // with the same ordering is kept.
                        tree.remove(k, k);
                    }
                }
            }

            // From here on initialized() is true and indexFilter starts offering plans.
            this.rmv = null;
        } finally {
            unlockAfterUpdate();
        }
    }

    /** {@inheritDoc} */
    @Override public boolean initialized() {
        return rmv == null;
    }

    /** {@inheritDoc} */
    @Override public void remove(GridMongoCollectionEntry entry) throws GridException {
        // Recorded before the rows are computed so that a concurrent init skips or cleans up this
        // key.
        GridConcurrentHashSet<GridMongoCacheKey> rmv = this.rmv;
        if (rmv != null)
            rmv.add(entry.key());

        List<GridMongoIndexedEntry> keys = keys(entry);

        lockForUpdate();

        try {
            for (int i = 0, size = keys.size(); i < size; ++i) {
                GridMongoIndexedEntry k = keys.get(i);

                GridMongoIndexedEntry res = tree.remove(k);

                // During init the row may not have been loaded yet.
                assert GridMongoIndexedCollection.eq(res, entry) || (res == null && rmv != null) : res + " " + entry;
            }
        } finally {
            unlockAfterUpdate();
        }

        // The next index is updated after this index's lock has been released.
        GridMongoIndex nextIdx = nextIndex();

        if (nextIdx != null)
            nextIdx.remove(entry);
    }

    /** {@inheritDoc} */
    @Nullable @Override protected GridMongoIndexData<Filter> doSnapshot() {
        // The clone is a point-in-time copy; later puts and removes on tree do not change it.
        // multikey, however, is read when apply runs, not when the snapshot is taken.
        final SnapTreeMap<GridMongoSearchKey, GridMongoIndexedEntry> snap = tree.clone();

        return new GridMongoIndexData<Filter>() {
            @Override
            public GridMongoCursor<GridMongoCollectionEntry> apply(@Nullable Filter fltr, @Nullable GridPredicate<GridMongoCollectionEntry> p) {
                // Without a filter the snapshot's rows are scanned in tree order.
                Iterator iter = fltr == null ? snap.values().iterator() : fltr.apply(snap);

                GridMongoCursor<GridMongoCollectionEntry> cursor = GridMongoCursor.fromIterator(iter);

                // Once any document has several rows, a range can return the same document more
                // than once. The deduplicator is added only when p is not already one.
                if (multikey) {
                    if (p == null)
                        p = new GridMongoKeyDeduplicator();
                    else if (!(p instanceof GridMongoKeyDeduplicator))
                        p = F.and(new GridMongoKeyDeduplicator(), p);
                }

                return GridMongoCursor.filtered(cursor, p);
            }

            @Override
            public void close() {
                // Nothing to do.
            }
        };
    }

    /**
     * @param k Key.
     * @return {@code True} if key should be skipped when the index is sparse.
     */
    private boolean skippableWhenSparse(GridMongoIndexedEntry k) {
        // True when every key position other than _id holds no value. With index (_id, a), a
        // document without a is skipped. If _id is not indexed, idIdx is -1 and all positions are
        // checked.
        for (int f = 0; f < k.fields(); ++f)
            if (f != idIdx && k.fieldValue(f).type() != GridMongoValue.TYPE_NO_VALUE)
                return false;

        return true;
    }

    /**
     * Index plan holding the ranges to scan and whether the tree is walked forward, backward or in
     * no required order.
     */
    public static class Filter extends GridMongoIndexFilter {
        private final List<Range> ranges;
        private GridMongoIndexSort sort;

        private Filter(GridMongoIndex idx, GridMongoFilter fltr, final double cost,
                       @Nullable LookupKey lower, @Nullable LookupKey upper, GridMongoIndexSort sort) {
            super(idx, fltr, cost);
            this.ranges = F.asList(new Range(lower, upper));
            this.sort = sort;
        }

        /**
         * @return Ranges.
         */
        public List<Range> ranges() {
            return ranges;
        }

        /**
         * @return {@code true} if index is traversed in reverse order.
         */
        public boolean reverse() {
            return sort == GridMongoIndexSort.REVERSE;
        }

        /**
         * @return {@code true} if sort order should be used.
         */
        @Override
        public boolean sort() {
            return sort != GridMongoIndexSort.NONE;
        }

        @Override
        public GridMongoDocument explain() {
            BSONObject plan = new BasicBSONObject();

            // The reported size is that of the live tree, not of the snapshot being scanned.
            plan.put("cursor", "AVL tree cursor " + index().name() + (reverse() ? " reverse" : ""));
            plan.put("indexSize", index().size());

            return new GridMongoDocumentAdapter(GridMongoUtil.encodeObject(plan));
        }

        /**
         * @param tree Tree snapshot.
         * @return Iterator over entries of all ranges.
         */
        private Iterator<GridMongoIndexedEntry> apply(SnapTreeMap<GridMongoSearchKey, GridMongoIndexedEntry> tree) {
            assert !ranges.isEmpty();

            // Several ranges are concatenated in list order, without merging or sorting.
            if (ranges.size() == 1)
                return apply(tree, ranges.get(0));
            else {
                Iterator<GridMongoIndexedEntry>[] iters = new Iterator[ranges.size()];
                for (int i = 0, size = ranges.size(); i < size; i++) {
                    Range r = ranges.get(i);
                    iters[i] = apply(tree, r);
                }

                return IteratorUtils.chainedIterator(iters);
            }
        }

        /**
         * @param tree Tree snapshot.
         * @param r Range.
         * @return Cursor.
         */
        private Iterator<GridMongoIndexedEntry> apply(SnapTreeMap<GridMongoSearchKey, GridMongoIndexedEntry> tree, final Range r) {
            // Bounds are always exclusive, which is harmless because probe keys never compare
            // equal to stored rows; bias decides whether equal values are included.
            Object o = reverse() ? tree.descendingMap() : tree;
            if (r.lower == null)
                return r.upper == null ?
                        ((ConcurrentNavigableMap<GridMongoSearchKey, GridMongoIndexedEntry>) o).values().iterator() :
                        ((ConcurrentNavigableMap<GridMongoSearchKey, GridMongoIndexedEntry>) o).headMap(r.upper, false).values().iterator();

            if (r.upper == null)
                return ((ConcurrentNavigableMap<GridMongoSearchKey, GridMongoIndexedEntry>) o).tailMap(r.lower, false).values().iterator();

            // If lower is greater then upper then the result will be empty. For this case we can check
            // without going down the tree and can immediately return an empty iterator.
            if (r.lower.compareTo(r.upper) > 0)
                return Collections.emptyIterator();

            // In the descending view the range runs from upper down to lower, so the arguments
            // swap places.
            if (reverse())
                return ((ConcurrentNavigableMap<GridMongoSearchKey, GridMongoIndexedEntry>) o).subMap(
                    r.upper, false, r.lower, false).values().iterator();

            return ((ConcurrentNavigableMap<GridMongoSearchKey, GridMongoIndexedEntry>) o).subMap(
                r.lower, false, r.upper, false).values().iterator();
        }
    }

    /**
     * A null bound leaves that side of the range open.
     */
    public static class Range {
        private final LookupKey lower;
        private final LookupKey upper;

        Range(@Nullable final LookupKey lower, @Nullable final LookupKey upper) {
            this.lower = lower;
            this.upper = upper;
        }

        public GridMongoSearchKey lower() {
            return lower;
        }

        public GridMongoSearchKey upper() {
            return upper;
        }
    }

    /**
     * A bound value with a tie-break. bias holds the result for an equal value before the reversed
     * flip, so a bound can sit just before or just after all keys equal to its value.
     */
    abstract static class BiasedComparableValue implements Comparable<GridMongoValue> {
        /**
         * Result used when compared values are equal: negative places this bound
         * before equal keys, positive places it after them.
         */
        private final int bias;
        private final boolean reversed;

        BiasedComparableValue(final int bias, final boolean reversed) {
            this.bias = bias;
            this.reversed = reversed;
        }

        abstract GridMongoValueAdapter value();

        @Override
        public int compareTo(final GridMongoValue o) {
            int res = 0;

            // A stored position with no value compares as equal to the bound, leaving the decision
            // to bias.
            if (o.type() != GridMongoValue.TYPE_NO_VALUE)
                res = value().compareTo(o);

            if (res == 0)
                res = bias;

            // Example: value 5 with bias 1 on a reversed field against a stored 5 gives 1, flipped
            // to -1, so the bound sorts before that key.
            return reversed && (res != 0) ? res > 0 ? -1 : 1 : res;
        }

        /**
         * Orders two bounds on the same field and never returns 0. Equal values with equal biases
         * give -1 before the flip. Non-reversed (5, -1) against (5, 1) gives -1, so the first
         * bound comes first.
         */
        public int compare(BiasedComparableValue o) {
            assert reversed == o.reversed;

            int res = value().compareTo(o.value());

            if (res == 0)
                res = bias > o.bias ? 1 : -1;

            return reversed ? res > 0 ? -1 : 1 : res;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || !(o instanceof  BiasedComparableValue)) return false;

            BiasedComparableValue that = (BiasedComparableValue) o;

            // Values are compared by order, not by identity.
            return bias == that.bias && reversed == that.reversed && value().compareTo(that.value()) == 0;
        }

        @Override
        public String toString() {
            return S.toString(BiasedComparableValue.class, this);
        }

        /**
         * Wraps a fixed value.
         */
        static BiasedComparableValue comparable(final int bias, final boolean reversed, final GridMongoValueAdapter val) {
            return new BiasedComparableValue(bias, reversed) {
                @Override
                GridMongoValueAdapter value() {
                    return val;
                }
            };
        }

        /**
         * Reads key's value at idx afresh on every call instead of copying it.
         */
        static BiasedComparableValue comparable(final int bias, final boolean reversed,
            final GridMongoSearchKey key, final int idx) {
            return new BiasedComparableValue(bias, reversed) {
                @Override
                GridMongoValueAdapter value() {
                    return key.comparableValue(idx);
                }
            };
        }
    }

    /**
     * @param sort Requested sort.
     * @return How the index can provide the requested sort order.
     */
    private GridMongoIndexSort indexSort(GridMongoSortAware sort) {
        // Decides whether walking the tree can stand in for the requested sort. When field order
        // matters, the i-th sort field must be the i-th index field, and every direction must
        // either match reversed (DIRECT) or every direction must be its opposite (REVERSE). For
        // index (a asc, b desc), sort (a desc, b asc) gives REVERSE, and a sort on b alone gives
        // NONE. An empty sort list gives DIRECT.
        GridMongoByteBuffer[] fieldPaths = sort.sortOrder().fields();

        if (sort.fieldsOrderImportant()) {
            int exactMatch  = 0;
            int reverseMatch = 0;

            boolean[] reverse = sort.sortOrder().order();

            for (int i = 0; i < fieldPaths.length; i++) {
                final GridMongoByteBuffer path = fieldPaths[i];
                Field field = rootField.findPath(path, 0);

                if (field == null || field.id != i)
                    return GridMongoIndexSort.NONE;

                if (reverse[i] != reversed[field.id])
                    reverseMatch++;
                else
                    exactMatch++;

                // Mixed directions cannot be produced by one walk in either direction.
                if (exactMatch > 0 && reverseMatch > 0)
                    return GridMongoIndexSort.NONE;
            }

            if (exactMatch == fieldPaths.length)
                return GridMongoIndexSort.DIRECT;

            if (reverseMatch == fieldPaths.length)
                return GridMongoIndexSort.REVERSE;

            return GridMongoIndexSort.NONE;
        }
        else {
            // Order not important: each sort field only has to be one of the first
            // fieldPaths.length index fields, and directions are ignored.
            for (GridMongoByteBuffer path : fieldPaths) {
                Field field = rootField.findPath(path, 0);

                if (field == null || field.id >= fieldPaths.length)
                    return GridMongoIndexSort.NONE;
            }

            return GridMongoIndexSort.DIRECT;
        }
    }

    /**
     * One trie node per path segment; children are kept in insertion order in a growable array.
     */
    private static class Field {
        @GridToStringExclude
        private final GridMongoByteBuffer fieldName;

        /**
         * Key position of the path that ends here, or -1 when no indexed path ends at this node.
         */
        private int id = -1;

        @GridToStringExclude
        private Field[] children;

        private int childCnt;

        /**
         * @param fieldName Field name.
         */
        private Field(final GridMongoByteBuffer fieldName) { this.fieldName = fieldName; }

        /**
         * Finds field path in this field subtree. Name of starting field immediately follows startOff.
         *
         * @param path Path.
         * @param startOff Start offset.
         * @return Found Field, or {@code null} if not found.
         */
        @Nullable
        public Field findPath(GridMongoByteBuffer path, final int startOff) {
            // Matches one dot-separated segment at a time. For path a.b, segment a is looked up
            // here and the search continues in a's subtree at the offset just past the separator.
            // It returns only nodes that end an indexed path, so a path that stops at an interior
            // node yields null.
            int end = GridMongoParseManager.findFieldNameEnd(path, startOff);

            int len = end - startOff;
            int idx = childCnt;
            Field child = null;

            while (--idx >= 0) {
                child = children[idx];

                if (child.fieldName.size() == len && path.contains(child.fieldName, startOff))
                    break;
            }

            // Loop exhausted without a match; child still holds the last node checked, so the
            // index is what signals the miss.
            if (idx == -1)
                return null;

            if (end == path.size()) {
                if (child.id != -1)
                    return child;

                return null;
            }

            return child.findPath(path, end + 1);
        }

        /**
         *
         * @param path Path.
         * @param startOff Start offset.
         * @param id Field id
         * @return Added field.
         */
        public Field addPath(GridMongoByteBuffer path, final int startOff, final int id) {
            // Children are allocated lazily with 4 slots and grow by 6 when full.
            if (children == null)
                children = new Field[4];

            int end = GridMongoParseManager.findFieldNameEnd(path, startOff);

            int len = end - startOff;
            int idx = childCnt;
            Field child = null;

            while (--idx >= 0) {
                child = children[idx];

                if (child.fieldName.size() == len && path.contains(child.fieldName, startOff))
                    break;
            }

            if (idx == -1) {
                if (children.length == childCnt) // Grow array if needed.
                    children = Arrays.copyOf(children, childCnt + 6);

                children[childCnt++] = child = new Field(path.sub(startOff, len));
            }

            // The last segment receives the id. A path may also be a prefix of another, as with a
            // and a.b, in which case the node has both an id and children.
            if (end == path.size()) {
                if (child.id != -1)
                    throw new GridMongoRuntimeException("Failed to add path to key definition (duplicate path found): "
                        + GridMongoUtil.string(path));

                child.id = id;

                return child;
            }

            return child.addPath(path, end + 1, id);
        }

        @Nullable
        public Field get(GridMongoByteBuffer fieldName) {
            for (int i = 0; i < childCnt; i++) {
                Field child = children[i];

                if (child.fieldName.equals(fieldName))
                    return child;
            }

            return null;
        }

        /**
         * ids are not compared. Children are compared position by position, so the same paths
         * added in a different order compare unequal.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Field that = (Field) o;

            if (childCnt != that.childCnt) return false;
            if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) return false;
            for (int i = 0; i < childCnt; i++)
                if (!children[i].equals(that.children[i]))
                    return false;

            return true;
        }

        @Override public String toString() {
            return S.toString(Field.class, this, "name", fieldName == null ? "" : GridMongoUtil.string(fieldName.toArray()));
        }
    }
}
