package org.renvano.grid.kernal.processors.mongo.command;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoCompoundFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilterFactory;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoTreeFilter;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexDescriptor;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexMetadata;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for query commands.
 */
public abstract class GridMongoAbstractQueryCommand extends GridMongoCollectionCommand {
    /**
     * Query filter; may be null, and initCommand either replaces it or adds the hint bound filters
     * to it.
     */
    private GridMongoFilter fltr;

    private GridMongoAggregate aggr;

    private boolean explain;

    private GridMongoQueryHint hint;

    private boolean primaryOnly;

    /**
     * @return {@code true} if this command must have single result.
     */
    public abstract boolean single();

    /**
     * @return {@code true} if the whole command must be executed on single data node.
     */
    public abstract boolean ensureSingleNode();

    /**
     * Creates a new query command for remote execution.
     * @param rmtAggr Remote aggregate.
     * @return Created command.
     */
    public abstract GridMongoAbstractQueryCommand createCommand(GridMongoAggregate rmtAggr);

    /**
     * Executes this command.
     *
     * @param ctx Context.
     * @return Result cursor.
     * @throws GridException If failed.
     */
    public abstract GridMongoCursor<GridMongoDocument> execute(GridMongoContext ctx) throws GridException;

    /**
     * Default constructor.
     */
    protected GridMongoAbstractQueryCommand() {
    }

    /**
     * @param name Collection name.
     * @param fltr Optional filter.
     * @param aggr Optional aggregate.
     * @param explain Explain flag.
     * @param hint Optional query hint.
     */
    protected GridMongoAbstractQueryCommand(byte[] name,
        @Nullable GridMongoFilter fltr,
        @Nullable GridMongoAggregate aggr,
        boolean explain,
        @Nullable GridMongoQueryHint hint) {

        this.name = name;
        this.fltr = fltr;
        this.aggr = aggr;
        this.explain = explain;
        this.hint = hint;
    }

    /**
     * @param primaryOnly Primary only flag.
     */
    public void primaryOnly(boolean primaryOnly) {
        this.primaryOnly = primaryOnly;
    }

    /**
     * @return Primary only flag.
     */
    public boolean primaryOnly() {
        return primaryOnly;
    }

    /**
     * @return Optional filter.
     */
    @Nullable public GridMongoFilter filter() {
        return fltr;
    }

    /**
     * @return Optional aggregate.
     */
    @Nullable public GridMongoAggregate aggregate() {
        return aggr;
    }

    /**
     * @param fltr Filter.
     */
    public void filter(GridMongoFilter fltr) {
        this.fltr = fltr;
    }

    /**
     * @param aggr Aggregate.
     */
    public void aggregate(GridMongoAggregate aggr) {
        this.aggr = aggr;
    }

    /**
     * @return Explain flag.
     */
    public boolean explain() {
        return explain;
    }

    /**
     * @param col Collection.
     */
    public void initCommand(GridMongoCollectionMetadata col) throws GridException {
        // Without a hint there is nothing to resolve, and the filter stays as given.
        if (hint == null)
            return;

        // hint.init resolves the hinted index against the collection; the min and max bounds below
        // are built against that index's key.
        GridMongoIndexMetadata idx = hint.init(col);

        assert idx != null;

        Map<GridMongoByteBuffer, GridMongoValueAdapter> min = hint.min();

        // The min bound is inclusive (gte) and the max bound is exclusive (lt). When both are set,
        // both get merged into the filter.
        if (min != null)
            addMaxMinFilter(min, idx, true);

        Map<GridMongoByteBuffer, GridMongoValueAdapter> max = hint.max();

        if (max != null)
            addMaxMinFilter(max, idx, false);
    }

    /**
     * Adds a filter bounding the results by the given lower or upper index key values.
     *
     * @param boundVals Bound values.
     * @param idx Hinted index.
     * @param min {@code true} for lower (inclusive) bound, {@code false} for upper (exclusive) bound.
     */
    private void addMaxMinFilter(Map<GridMongoByteBuffer, GridMongoValueAdapter> boundVals,
        GridMongoIndexMetadata idx,
        boolean min)
    {
        GridMongoFilter boundFltr;

        // A single-key bound becomes a tree filter on that one key path. For example, min {a: 5}
        // yields a >= 5.
        if (boundVals.size() == 1) {
            GridMongoTreeFilter tree = new GridMongoTreeFilter();

            Map.Entry<GridMongoByteBuffer, GridMongoValueAdapter> e = F.firstEntry(boundVals);

            tree.add(e.getKey(), 0, (min ? GridMongoFilterFactory.gte(e.getValue()):
                GridMongoFilterFactory.lt(e.getValue())));

            boundFltr = tree;
        }
        else {
            // A multi-key bound is compared as a composite key, ordered by the index paths and
            // their directions. Values are paired with paths by position, so the map's iteration
            // order must follow the index key order. For example, min {a: 1, b: 2} on index (a, b)
            // gives (a, b) >= (1, 2).
            GridMongoIndexDescriptor desc = idx.keyDefinition();

            GridMongoSortOrder sort = new GridMongoSortOrder(U.toArray(desc.paths(),
                new GridMongoByteBuffer[desc.paths().size()]), desc.reverse());

            GridMongoValueAdapter[] vals = U.toArray(boundVals.values(),
                new GridMongoValueAdapter[boundVals.values().size()]);

            boundFltr = (min ? GridMongoFilterFactory.compositeGte(vals, sort) :
                GridMongoFilterFactory.compositeLt(vals, sort));
        }

        // Merge the bound into the current filter. With no filter, the bound alone becomes the
        // filter.
        if (fltr == null)
            fltr = boundFltr;
        else if (fltr.type() == GridMongoFilter.AND) {
            GridMongoCompoundFilter and = (GridMongoCompoundFilter)fltr;

            if (and.size() == 0)
                fltr = boundFltr;
            else
                and.add(boundFltr);
        }
        else
            fltr = GridMongoFilterFactory.and().add(fltr).add(boundFltr);
    }

    /**
     * @return Query hint.
     */
    public GridMongoQueryHint hint() {
        return hint;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields are read in the order writeExternal writes them: parent fields first, then a
        // presence flag before each of filter, aggregate and hint.
        super.readExternal(in);

        if (in.readBoolean())
            fltr = GridMongoFilterFactory.readFrom(in);

        if (in.readBoolean())
            aggr = GridMongoAggregate.readFrom(in);

        if (in.readBoolean()) {
            hint = new GridMongoQueryHint();

            hint.readExternal(in);
        }
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Only filter, aggregate and hint are written after the parent fields, so explain and
        // primaryOnly are false in a deserialized command.
        super.writeExternal(out);

        out.writeBoolean(fltr != null);

        if (fltr != null)
            fltr.writeTo(out);

        out.writeBoolean(aggr != null);

        if (aggr != null)
            aggr.writeTo(out);

        out.writeBoolean(hint != null);

        if (hint != null)
            hint.writeExternal(out);
    }
}
