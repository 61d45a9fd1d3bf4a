/*
 * Groups input documents by an id value computed from each document and folds each group's operand
 * values through one accumulator per operator, emitting one uncompressed document per group with
 * `_id` first and then one field per operator. For unordered input a TreeMap keyed by the id
 * collects the accumulators, so the output comes out in ascending id order. When `inputSorted` is
 * set, `applyForSorted` instead closes a group whenever the id changes, so only one group is held
 * at a time. `remote()` builds a copy that groups with each operator's remote form, and
 * `localReducer` merges documents laid out as `groupDocument` writes them, reading `_id` and then
 * the operator fields in operator order. `writeTo` and `readFrom` must keep the same field order.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValue;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoExpression;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoGroupExpression;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoGroupOperator;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoOperandInitTransformer;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformerFactory;
import org.jetbrains.annotations.Nullable;

/**
 * Grouping aggregate.
 */
public class GridMongoGroupAggregate extends GridMongoAggregate implements GridMongoSortAware {
    /** */
    private GridMongoExpression idExpr;

    /** */
    private GridMongoSortOrder idSortOrder;

    /** */
    private GridMongoOperandInitTransformer init;

    /** */
    private GridMongoGroupOperator[] operators;

    /** */
    private GridMongoAggregate remote;

    /** */
    private GridMongoAggregate loc;

    /** */
    private boolean inputSorted;

    /**
     * @param idExpr Grouping id expression.
     * @param init Operand init transformer.
     * @param operators Operators.
     * @param idSortOrder Sort order.
     */
    public GridMongoGroupAggregate(GridMongoExpression idExpr,
        GridMongoOperandInitTransformer init,
        GridMongoGroupOperator[] operators,
        @Nullable GridMongoSortOrder idSortOrder) {
        super(AGG_GROUP);

        assert idExpr != null;
        assert init != null;
        assert operators != null;

        this.idExpr = idExpr;
        this.init = init;
        this.operators = operators;
        // `idSortOrder` may be null; then `inSort()` returns null and the aggregate does not
        // report itself as sort-aware.
        this.idSortOrder = idSortOrder;
    }

    /**
     * @param idSortOrder Sort order.
     */
    public void sortOrder(GridMongoSortOrder idSortOrder) {
        this.idSortOrder = idSortOrder;
    }

    /**
     * @return Grouping ID expression.
     */
    public GridMongoExpression idExpression() {
        return idExpr;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate remote() {
        // Built on the first call and cached, so later calls return the same instance. The copy
        // takes `idSortOrder` as it stands at that moment, so a later `sortOrder(...)` call does
        // not reach it.
        if (remote == null) {
            GridMongoGroupOperator[] remoteOperators = new GridMongoGroupOperator[operators.length];

            for (int i = 0; i < operators.length; i++)
                remoteOperators[i] = operators[i].remote();

            remote = new GridMongoGroupAggregate(idExpr, init, remoteOperators, idSortOrder);
        }

        return remote;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate local() {
        if (loc == null) {
            GridMongoGroupOperator[] locOperators = new GridMongoGroupOperator[operators.length];

            for (int i = 0; i < operators.length; i++)
                locOperators[i] = operators[i].local();

            // The reducer does not evaluate `idExpr` again. It takes the grouping key from the
            // `_id` field that the remote side already wrote into each partial document.
            loc = localReducer(locOperators);
        }

        return loc;
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx,
        GridMongoCursor<GridMongoDocument> cursor) throws GridException {
        // The caller sets this flag through `inputSorted(boolean)`. The sorted path is only
        // correct when equal ids arrive next to each other.
        if (inputSorted())
            return applyForSorted(ctx, cursor);

        // The key order comes from `GridMongoValueAdapter.compareTo`. Ids that compare equal share
        // one entry, and iterating the map yields the groups in ascending id order.
        TreeMap<GridMongoValueAdapter, GridMongoGroupExpression[]> grp = new TreeMap<>();

        try {
            GridMongoDocument doc;

            while ((doc = cursor.next()) != null) {
                // `init` binds the current document's bytes into the context before `idExpr` and
                // the operand expressions are evaluated, and those evaluations read from `ctx`.
                // Without this step they would see the previous document.
                init.init(ctx, ctx.scanner(doc.bytes()), null);

                GridMongoValueAdapter id = idExpr.evaluate(ctx);

                // Type 6 is treated as null.
                if (id.type() == GridMongoValue.TYPE_UNDEFINED)
                    id = GridMongoValueAdapter.VALUE_NULL;

                // The first document with a new id creates one fresh expression per operator.
                // `exprs[i]` always pairs with `operators[i]`.
                GridMongoGroupExpression[] exprs = grp.get(id);

                if (exprs == null) {
                    exprs = new GridMongoGroupExpression[operators.length];

                    for (int i = 0; i < operators.length; i++)
                        exprs[i] = operators[i].createExpression();

                    grp.put(id, exprs);
                }

                for (int i = 0; i < operators.length; i++)
                    exprs[i].aggregate(ctx, operators[i].operandExpression().evaluate(ctx));

                // Runs only after every evaluation for this document is done, so that context
                // state tied to the document is cleared before the next one is bound.
                ctx.resetAfterDocument();
            }
        }
        finally {
            // The input cursor is closed even when evaluation throws.
            cursor.close();
        }

        // For empty input the map stays empty and the result cursor has no documents.
        return createResult(ctx, operators, grp);
    }

    /**
     * @param ctx Execution context.
     * @param cursor Input cursor.
     * @return Result cursor.
     * @throws GridException If failed.
     */
    private GridMongoCursor<GridMongoDocument> applyForSorted(GridMongoExecutionContext ctx,
        GridMongoCursor<GridMongoDocument> cursor) throws GridException {
        // One array is reused for every group. Slot 0 holds `_id` and slots 1..n hold the
        // operators' results, and `groupDocument` overwrites all of them each time.
        GridMongoRawValue[] resFields = new GridMongoRawValue[operators.length + 1];

        List<GridMongoDocument> res = new ArrayList<>();

        // A null `curId` means no group has been opened yet.
        GridMongoValueAdapter curId = null;

        GridMongoGroupExpression[] exprs = null;

        try {
            GridMongoDocument doc;

            while ((doc = cursor.next()) != null) {
                init.init(ctx, ctx.scanner(doc.bytes()), null);

                GridMongoValueAdapter id = idExpr.evaluate(ctx);

                // Type 6 is treated as null.
                if (id.type() == GridMongoValue.TYPE_UNDEFINED)
                    id = GridMongoValueAdapter.VALUE_NULL;

                // A change of id closes the current group. For ids a, a, b the two a documents are
                // accumulated, and b emits group a and starts fresh expressions. Unsorted input
                // such as a, b, a would yield two separate a groups.
                if (curId == null || curId.compareTo(id) != 0) {
                    // On the first group only the array is allocated. Afterwards the finished
                    // group must be written out before `createExpression` overwrites its slots,
                    // otherwise its totals would be lost.
                    if (exprs == null)
                        exprs = new GridMongoGroupExpression[operators.length];
                    else
                        res.add(groupDocument(ctx, operators, curId, exprs, resFields));

                    for (int i = 0; i < operators.length; i++)
                        exprs[i] = operators[i].createExpression();

                    curId = id;
                }

                for (int i = 0; i < operators.length; i++)
                    exprs[i].aggregate(ctx, operators[i].operandExpression().evaluate(ctx));

                ctx.resetAfterDocument();
            }
        }
        finally {
            cursor.close();
        }

        // The last group is never followed by an id change, so it is emitted here. If `exprs` is
        // still null the input was empty and the result is empty.
        if (exprs != null) {
            assert curId != null;

            res.add(groupDocument(ctx, operators, curId, exprs, resFields));
        }

        // Marks the result as uncompressed, which matches how `groupDocument` builds every
        // document.
        ctx.documentMetadata(GridMongoUtil.UNCOMPRESSED_META);

        return GridMongoCursor.fromCollection(res);
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridMongoSortAware inSort() {
        // Reports itself as sort-aware only when an id sort order has been set.
        return idSortOrder != null ? this : null;
    }

    /** {@inheritDoc} */
    @Override public GridMongoSortOrder sortOrder() {
        return idSortOrder;
    }

    /** {@inheritDoc} */
    @Override public boolean fieldsOrderImportant() {
        return false;
    }

    /** {@inheritDoc} */
    @Override public void inputSorted(boolean inputSorted) {
        this.inputSorted = inputSorted;
    }

    /** {@inheritDoc} */
    @Override public boolean inputSorted() {
        return inputSorted;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        // Writes the super fields, then `idExpr`, `init`, the operator count and each operator,
        // then a presence flag and the sort order, and finally `inputSorted`. `readFrom` consumes
        // them in this same order.
        super.writeTo(out);

        idExpr.writeTo(out);
        init.writeTo(out);

        out.writeInt(operators.length);

        for (GridMongoGroupOperator operator : operators)
            operator.writeTo(out);

        out.writeBoolean(idSortOrder != null);

        if (idSortOrder != null)
            idSortOrder.writeTo(out);

        out.writeBoolean(inputSorted);
    }

    /**
     * @param operators Operators.
     * @return Grouping aggregate.
     */
    public static GridMongoAggregate localReducer(final GridMongoGroupOperator[] operators) {
        // Returns an anonymous aggregate of type `AGG_GROUP_REDUCER`. Each input document must
        // start with `_id`, followed by exactly one field per operator in operator order.
        return new GridMongoAggregate(AGG_GROUP_REDUCER) {
            @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx,
                GridMongoCursor<GridMongoDocument> cursor) throws GridException {
                TreeMap<GridMongoValueAdapter, GridMongoGroupExpression[]> grp = new TreeMap<>();

                try {
                    GridMongoDocument doc;

                    while ((doc = cursor.next()) != null) {
                        GridMongoDocumentScanner sc = ctx.scanner(doc.bytes());

                        // A document with no fields fails here. A document with fewer fields than
                        // there are operators fails in the loop below.
                        if (!sc.next())
                            throw new GridMongoException("Empty doc reply.");

                        assert sc.fieldNameEquals(GridMongoUtil._ID);

                        // The value of the scanner's current field, `_id`, becomes the map key, so
                        // partial results with equal ids from different sources merge into one
                        // group.
                        GridMongoValueAdapter id = GridMongoValueAdapter.copyValue(ctx, sc);

                        GridMongoGroupExpression[] exprs = grp.get(id);

                        if (exprs == null) {
                            exprs = new GridMongoGroupExpression[operators.length];

                            for (int i = 0; i < operators.length; i++)
                                exprs[i] = operators[i].createExpression();

                            grp.put(id, exprs);
                        }

                        for (int i = 0; i < operators.length; i++) {
                            if (!sc.next())
                                throw new GridMongoException("Empty doc reply.");

                            assert sc.fieldNameEquals(operators[i].fieldName());

                            // Each partial value is fed into the accumulator of the matching
                            // operator, which is the operator's local form when built through
                            // `local()`.
                            exprs[i].aggregate(ctx, GridMongoValueAdapter.copyValue(ctx, sc));
                        }
                    }
                }
                finally {
                    cursor.close();
                }

                return createResult(ctx, operators, grp);
            }

            @Override public boolean createsCompressedDocuments() {
                return false;
            }

            // Only the operators are written. The reducer has no id expression or init transformer
            // because it reads `_id` directly from its input.
            @Override public void writeTo(ObjectOutput out) throws IOException {
                super.writeTo(out);

                out.writeInt(operators.length);

                for (GridMongoGroupOperator operator : operators)
                    operator.writeTo(out);
            }
        };
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        return false;
    }

    /**
     * @param ctx Execution context.
     * @param operators Operators.
     * @param id ID.
     * @param exprs Expressions.
     * @param resFields Reusable result fiels.
     * @return Document.
     * @throws GridException If failed.
     */
    private static GridMongoDocument groupDocument(GridMongoExecutionContext ctx,
        GridMongoGroupOperator[] operators,
        GridMongoValueAdapter id,
        GridMongoGroupExpression[] exprs,
        GridMongoRawValue[] resFields) throws GridException {
        // Builds one BSON-style document from a group, computing its total byte size first because
        // the builder is created and started with that size.
        assert exprs.length == operators.length;
        assert resFields.length == operators.length + 1;

        GridMongoDocumentMetadata resMeta = GridMongoUtil.UNCOMPRESSED_META;

        // The id is turned into raw uncompressed form so that its bytes can be measured and
        // written like the operator results.
        GridMongoRawValue idRaw = GridMongoUtil.uncompressToRaw(ctx, id);

        resFields[0] = idRaw;

        // Each field adds 1 type byte plus its name bytes plus its value bytes. For example, an
        // operator named "total" (5 bytes) with a 4-byte int32 value adds 1 + 5 + 1 + 4 = 11,
        // where the extra 1 is the name terminator.
        int resSize = 5; // size + EOO
        resSize += 1 + resMeta.fieldNameSize(GridMongoUtil._ID) + idRaw.valueRawBytes().size();

        assert exprs.length == operators.length;

        for (int i = 0; i < operators.length; i++) {
            GridMongoGroupOperator operator = operators[i];

            GridMongoRawValue raw = exprs[i].aggregatedValue(ctx).raw();

            resFields[i + 1] = raw;

            resSize += 1 + operator.fieldName().size() + 1 + raw.valueRawBytes().size();
        }

        // The builder is created with the size computed above, so the fields written below must be
        // exactly the ones that were measured.
        GridMongoDocumentBuilder builder = resMeta.builder(resSize);

        builder.startRootDocument(resSize);

        for (int i = 0; i < resFields.length; i++) {
            GridMongoRawValue raw = resFields[i];

            // Slot 0 is written under `_id`, and slot i under the name of `operators[i - 1]`.
            builder.writeField(i == 0 ? GridMongoUtil._ID : operators[i - 1].fieldName(), raw);
        }

        builder.endDocument();

        return new GridMongoDocumentAdapter(builder.document());
    }

    /**
     * @param ctx Execution context.
     * @param operators Operators.
     * @param grp Grouped data.
     * @return Cursor.
     * @throws GridException If failed.
     */
    private static GridMongoCursor<GridMongoDocument> createResult(GridMongoExecutionContext ctx,
        GridMongoGroupOperator[] operators,
        Map<GridMongoValueAdapter, GridMongoGroupExpression[]> grp) throws GridException {
        // Builds one document per group in the map's iteration order, which is ascending by id for
        // the TreeMap callers. The context metadata is set to uncompressed afterwards.
        GridMongoDocumentMetadata resMeta = GridMongoUtil.UNCOMPRESSED_META;

        List<GridMongoDocument> res = new ArrayList<>(grp.size());

        // A single scratch array serves every group because `groupDocument` fills all of its slots
        // before using them.
        GridMongoRawValue[] resFields = new GridMongoRawValue[operators.length + 1];

        for (Map.Entry<GridMongoValueAdapter, GridMongoGroupExpression[]> e : grp.entrySet())
            res.add(groupDocument(ctx, operators, e.getKey(), e.getValue(), resFields));

        ctx.documentMetadata(resMeta);

        return GridMongoCursor.fromCollection(res);
    }

    /**
     * @param in Input.
     * @return Aggregate.
     * @throws IOException If failed.
     */
    public static GridMongoGroupAggregate readFrom(DataInput in) throws IOException {
        // Java evaluates constructor arguments left to right, so the reads happen in `writeTo`
        // order: id expression, init, operators, then the sort flag and sort order. `inputSorted`
        // is read last.
        GridMongoGroupAggregate grp = new GridMongoGroupAggregate(
            GridMongoExpression.readFrom(in),
            (GridMongoOperandInitTransformer)GridMongoTransformerFactory.readFrom(in),
            readGroupOperators(in),
            in.readBoolean() ? GridMongoSortOrder.readFrom(in) : null
        );

        grp.inputSorted(in.readBoolean());

        return grp;
    }

    /**
     * @param in Input.
     * @return Operators.
     * @throws IOException If failed.
     */
    static GridMongoGroupOperator[] readGroupOperators(DataInput in) throws IOException {
        // The count is read first. A negative count makes the array allocation throw
        // `NegativeArraySizeException`.
        int len = in.readInt();

        GridMongoGroupOperator[] operators = new GridMongoGroupOperator[len];

        for (int i = 0; i < len; i++)
            operators[i] = GridMongoGroupOperator.readFrom(in);

        return operators;
    }
}
