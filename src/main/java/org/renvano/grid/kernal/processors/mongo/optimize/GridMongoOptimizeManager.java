package org.renvano.grid.kernal.processors.mongo.optimize;

import com.google.common.collect.Multiset;
import com.google.common.collect.TreeMultiset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoGroupAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSkipLimitAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAware;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoTopNSortAggregate;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoQueryHint;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndex;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexFilter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexedCollection;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoExpression;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformer;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformerFactory;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTreeTransformer;
import org.renvano.grid.typedef.P1;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses query execution plans and optimizes aggregate pipelines.
 */
public class GridMongoOptimizeManager extends GridMongoManager {
    /**
     * Extracts available execution plans from filter.
     *
     * @param col Indexed collection.
     * @param p Filter predicate.
     * @param fltr Query filter.
     * @param qryAggr Query aggregate.
     * @param hint Optional user query hint.
     * @return Execution plans.
     * @throws GridException If failed.
     */
    public Iterable<? extends GridMongoExecutionPlan> chooseExecutionPlan(GridMongoIndexedCollection col,
        P1<GridMongoCacheKey> p, @Nullable GridMongoFilter fltr, @Nullable GridMongoAggregate qryAggr,
        @Nullable GridMongoQueryHint hint) throws GridException {
        // Sort order the query aggregate wants from its input; null when there is no aggregate.
        GridMongoSortAware sortAware = qryAggr != null ? qryAggr.inSort() : null;

        // With no filter, no wanted sort and no hint there is nothing to choose an index by, so no
        // plans are returned.
        if (fltr == null && sortAware == null && hint == null)
            return Collections.emptyList();

        // Plans are kept in their natural order.
        Multiset<GridMongoExecutionPlan> plans = (Multiset)TreeMultiset.create();

        // Stays null if no index name equals the hinted name, which makes the query fail below.
        GridMongoExecutionPlan hintPlan = null;

        // Every index is visited. The hinted one always gets a plan, the others only if they can
        // serve the filter or the sort.
        for (GridMongoIndex idx : col)
            if (hint != null && hint.indexName().equals(idx.name())) {
                // The filter may be null here when only a sort or a hint was given.
                GridMongoIndexFilter f = idx.indexFilter(fltr, sortAware);

                // Fall back to full scan of the hinted index, if it can't build index filter.
                hintPlan = f != null ?
                    new GridMongoIndexExecutionPlan(p, f, qryAggr, sortAware) :
                    new GridMongoFullScanExecutionPlan(idx, p, fltr, qryAggr);
            }
            else {
                GridMongoIndexFilter f = idx.indexFilter(fltr, sortAware);

                // A null index filter means this index can serve neither the filter nor the sort,
                // so it gets no plan.
                if (f != null) {
                    GridMongoExecutionPlan plan = new GridMongoIndexExecutionPlan(p, f, qryAggr, sortAware);

                    // TreeMultiset keeps plans that compare equal, so none are lost to ties in the
                    // ordering.
                    plans.add(plan);
                }
            }

        // The hinted plan goes first, ahead of the ordered plans. A hint that names no index is an
        // error, not ignored.
        if (hint != null)
            if (hintPlan != null) {
                List<GridMongoExecutionPlan> list = new ArrayList<>(1 + plans.size());

                list.add(hintPlan);
                list.addAll(plans);

                return list;
            }
            else
                throw new GridMongoException("Bad hint " + hint.indexName() + '.');

        // Iterates in ascending plan order.
        return plans;
    }

    /**
     * Optimizes aggregate pipeline.
     *
     *
     * @param pipe Mutable aggregate pipeline.
     */
    public static void optimizePipe(List<GridMongoAggregate> pipe) {
        // Size is read once. The loop only replaces elements with set() and never adds or removes,
        // so it stays valid.
        final int size = pipe.size();

        assert size > 0 : size;

        GridMongoSortAggregate curSort = null;

        for (int i = 0; i < size; i++) {
            GridMongoAggregate aggr = pipe.get(i);

            byte type = aggr.type();

            // Sort followed by skip/limit.
            if (type == GridMongoAggregate.AGG_SORT) {
                // Only a skip/limit directly after the sort qualifies. With skip 10 and limit 5
                // the sort keeps the top 15, since skipped rows must still be sorted. A limit of
                // Integer.MAX_VALUE leaves the full sort.
                if (i < size - 1 && pipe.get(i + 1).type() == GridMongoAggregate.AGG_SKIP_LIMIT) {
                    GridMongoSkipLimitAggregate skipLimit = (GridMongoSkipLimitAggregate)pipe.get(i + 1);

                    if (skipLimit.limit() != Integer.MAX_VALUE) {
                        GridMongoSortAggregate sort = (GridMongoSortAggregate)aggr;

                        // The skip/limit stays in the pipe and still applies. outSort below is
                        // read from the original sort object held in aggr.
                        pipe.set(i, new GridMongoTopNSortAggregate(sort.sortOrder(),
                            skipLimit.skip() + skipLimit.limit()));
                    }
                }
            }
            // Group.
            else if (type == GridMongoAggregate.AGG_GROUP) {
                GridMongoGroupAggregate grp = (GridMongoGroupAggregate)aggr;

                // Only the first aggregate can take its order from the group _id. A later group is
                // only told whether a preceding sort already orders its input.
                if (i == 0)
                    grp.sortOrder(parseGroupIdSort(grp.idExpression()));
                else if (curSort != null)
                    grp.inputSorted(equalSortOrder(grp, curSort));
            }

            // AGG_SKIP_LIMIT and AGG_ELEM_MATCH pass the current order through. Any other aggregate
            // without an out sort clears it.
            GridMongoSortAggregate outSort = aggr.outSort();

            // If aggregate changes sort order, set it.
            // If aggregate resets sort order, set it to NULL.
            // If aggregate does not affect sort order, keep it.
            if (outSort != null)
                curSort = outSort;
            else if (type != GridMongoAggregate.AGG_SKIP_LIMIT && type != GridMongoAggregate.AGG_ELEM_MATCH)
                curSort = null;
        }
    }

    /**
     * Checks whether fields of group {@code _id} form a prefix of the given sort order.
     *
     * @param grp Group aggregate, {@code _id} field of which defines subpath of the same sort order.
     * @param sort Sort aggregate defines sort order
     * @return Whether group input is already sorted.
     */
    private static boolean equalSortOrder(GridMongoGroupAggregate grp, GridMongoSortAggregate sort) {
        // True when every _id path occurs in the sort at a position below the number of _id
        // fields. For sort a,b,c: _id {b,a} gives positions 1,0, both below 2, so true. _id {a,c}
        // puts c at 2, so false.
        GridMongoSortOrder idSortOrder = parseGroupIdSort(grp.idExpression());

        // An _id that is neither a reference nor a document of plain references has no order.
        if (idSortOrder == null)
            return false;

        for (GridMongoByteBuffer path : idSortOrder.fields()) {
            int idx = sort.sortOrder().indexOfPath(path);

            if (idx < 0 || idx >= idSortOrder.fieldsNumber())
                return false;
        }

        return true;
    }

    /**
     *
     * @param idExpr Group _id expression.
     * @return Derived sort order.
     */
    @Nullable private static GridMongoSortOrder parseGroupIdSort(GridMongoExpression idExpr) {
        // Reference expression.
        if (idExpr.type() == GridMongoExpression.REF) {
            // A single reference gives a one-field order.
            GridMongoByteBuffer path = ((GridMongoExpression.ReferenceExpression)idExpr).path();

            return new GridMongoSortOrder(new GridMongoByteBuffer[]{path}, null);
        }
        // Document expression.
        else if (idExpr.type() == GridMongoExpression.DOC) {
            GridMongoTransformer docTfr = ((GridMongoExpression.DocumentExpression)idExpr).transformer();

            // Only a tree transformer is walked. Any other document shape yields no order.
            if (docTfr.type() != GridMongoTransformer.TREE)
                return null;

            Set<GridMongoByteBuffer> refs = null;

            // Build fields.
            Iterator<GridMongoTransformer> iter = ((GridMongoTreeTransformer)docTfr).leafTransformers();

            while (iter.hasNext()) {
                GridMongoTransformer tfr = iter.next();

                // Every leaf must be a set of a plain reference, or the whole _id yields no order.
                if (tfr.type() != GridMongoTransformer.EXPRESSION)
                    return null;

                GridMongoExpression expr = ((GridMongoTransformerFactory.SetExpression)tfr).expression();

                if (expr.type() != GridMongoExpression.REF)
                    return null;

                if (refs == null)
                    refs = new HashSet<>();

                // The HashSet drops repeated paths and does not keep leaf order.
                refs.add(((GridMongoExpression.ReferenceExpression)expr).path());
            }

            // A document with no leaves gives null.
            if (refs != null)
                return new GridMongoSortOrder(U.toArray(refs, new GridMongoByteBuffer[refs.size()]), null);
            else
                return null;
        }
        else
            return null;
    }
}
