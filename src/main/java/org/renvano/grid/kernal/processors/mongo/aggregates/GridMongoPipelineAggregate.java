/*
 * Chains child aggregates, feeding each stage the cursor produced by the one before it. `split()`
 * divides the chain once into a remote prefix and a local suffix: leading stages with no local
 * part run wholly remote. The first stage that has a local part is cut at the edge, with its
 * remote half ending the remote pipeline and its local half starting the local one. `remote()` and
 * `local()` return these cached parts, and either may be null. Sort information comes from the
 * chain's ends: input sort from the first stage and output sort from the last.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;

/**
 * Pipeline aggregate - a sequential set of aggregates.
 */
public class GridMongoPipelineAggregate extends GridMongoAggregate {
    /** */
    private final GridMongoAggregate[] pipe;

    /** */
    private GridMongoAggregate rmt;

    /** */
    private GridMongoAggregate loc;

    /**
     * @param pipe Pipeline pipe.
     */
    public GridMongoPipelineAggregate(GridMongoAggregate... pipe) {
        super(AGG_PIPELINE);

        // `inSort` and `outSort` index the first and last stages, so an empty pipe is rejected
        // when assertions are enabled.
        assert pipe.length > 0;

        this.pipe = pipe;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate remote() {
        // May return null, when the first stage has no remote part and the whole pipeline runs
        // locally.
        split();

        return rmt;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate local() {
        split();

        return loc;
    }

    /** {@inheritDoc} */
    @Override public GridMongoSortAggregate outSort() {
        GridMongoAggregate last = pipe[pipe.length - 1];

        return last.outSort();
    }

    /** {@inheritDoc} */
    @Override public GridMongoSortAware inSort() {
        GridMongoAggregate first = pipe[0];

        return first.inSort();
    }

    /**
     * @return Pipe size.
     */
    public int size() {
        return pipe.length;
    }

    /**
     * @param idx Index.
     * @return Child aggregate.
     */
    public GridMongoAggregate get(int idx) {
        return pipe[idx];
    }

    /**
     * Split pipe into remote and local parts.
     */
    private void split() {
        // The split is computed once. Later calls reuse `rmt` and `loc`.
        if (rmt != null || loc != null)
            return;

        // A single stage splits exactly as that stage does on its own.
        if (pipe.length == 1) {
            GridMongoAggregate aggr = pipe[0];

            rmt = aggr.remote();
            loc = aggr.local();

            return;
        }

        int i;

        // Finds the first stage index `i` that has a local part. Every stage before it is required
        // to have a remote part.
        for (i = 0; i < pipe.length; i++) {
            GridMongoAggregate aggr = pipe[i];

            assert aggr.type() != AGG_PIPELINE; // Assuming flat pipelines.

            if (aggr.local() != null)
                break;

            assert aggr.remote() != null;
        }

        // The first stage can run neither partly nor wholly remote, so the whole pipeline stays
        // local and `rmt` stays null.
        if (i == 0 && pipe[0].remote() == null) {
            // Can not push anything to remote.
            loc = this;
        }
        else if (i == pipe.length) {
            // ALl is remote.
            rmt = this;
        }
        else {
            // The edge stage joins the remote side only if it has a remote half. For pipe [A, B,
            // C] with i = 1 and B split, the remote side is [A.remote, B.remote] and the local
            // side is [B.local, C]. If B has no remote half, rmtSize is 1 and the remote side is
            // just A.remote.
            int rmtSize = pipe[i].remote() != null ? i + 1 : i;

            assert rmtSize > 0 && rmtSize <= pipe.length : rmtSize;

            if (rmtSize == 1)
                rmt = pipe[0].remote();
            else {
                GridMongoAggregate[] rmtPipe = new GridMongoAggregate[rmtSize];

                for (int j = 0; j < rmtPipe.length; j++)
                    rmtPipe[j] = pipe[j].remote();

                rmt = new GridMongoPipelineAggregate(rmtPipe);
            }

            int locSize = pipe.length - i;

            assert locSize > 0 && locSize <= pipe.length;

            if (locSize == 1)
                loc = localOnEdge(pipe[i]);
            else {
                GridMongoAggregate[] locPipe = new GridMongoAggregate[locSize];

                locPipe[0] = localOnEdge(pipe[i]);

                // Stages after the edge are copied as they are, without splitting.
                System.arraycopy(pipe, i + 1, locPipe, 1, locPipe.length - 1);

                loc = new GridMongoPipelineAggregate(locPipe);
            }
        }
    }

    /**
     * @param aggr Aggregate.
     * @return Local.
     */
    private static GridMongoAggregate localOnEdge(GridMongoAggregate aggr) {
        // A stage that has a remote half contributes only its local half. A stage without one runs
        // whole on the local side.
        if (aggr.remote() != null)
            return aggr.local();
        else
            return aggr;
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx,
        GridMongoCursor<GridMongoDocument> cursor) throws GridException {
        // Each stage replaces the cursor, so the order of stages in `pipe` is the order of
        // execution.
        for (GridMongoAggregate aggr : pipe)
            cursor = aggr.apply(ctx, cursor);

        return cursor;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        // Writes the stage count and then each child. `readFrom` reads the count and rebuilds each
        // child through `GridMongoAggregate.readFrom`.
        out.writeInt(pipe.length);

        for (GridMongoAggregate aggr : pipe)
            aggr.writeTo(out);
    }

    /**
     * @param in Input.
     * @return Aggregate.
     * @throws IOException If failed.
     */
    public static GridMongoPipelineAggregate readFrom(DataInput in) throws IOException {
        int cnt = in.readInt();

        GridMongoAggregate[] pipe = new GridMongoAggregate[cnt];

        for (int i = 0; i < cnt; i++)
            pipe[i] = GridMongoAggregate.readFrom(in);

        return new GridMongoPipelineAggregate(pipe);
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        // The pipeline creates compressed documents as soon as any single stage does.
        for (GridMongoAggregate aggr : pipe) {
            if (aggr.createsCompressedDocuments())
                return true;
        }

        return false;
    }
}
