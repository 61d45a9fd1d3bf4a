/*
 * Resolves a query hint to one index of a collection from an index name, an index key descriptor,
 * or only $min/$max bounds. The constructor accepts any of these. init looks the index up in the
 * collection metadata, checks the bounds against its key paths and writes the resolved name back
 * into idxName. The serialized form holds only that name, so the descriptor and bounds are null
 * after readExternal, and a read copy can resolve its index only by name.
 */
package org.renvano.grid.kernal.processors.mongo.command;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexDescriptor;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexMetadata;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

public class GridMongoQueryHint implements Externalizable {
    private String idxName;

    private GridMongoIndexDescriptor idxDesc;

    private LinkedHashMap<GridMongoByteBuffer, GridMongoValueAdapter> min;

    private LinkedHashMap<GridMongoByteBuffer, GridMongoValueAdapter> max;

    public GridMongoQueryHint() {
        // No-op.
    }

    public GridMongoQueryHint(@Nullable String idxName,
        @Nullable GridMongoIndexDescriptor idxDesc,
        @Nullable LinkedHashMap<GridMongoByteBuffer, GridMongoValueAdapter> min,
        @Nullable LinkedHashMap<GridMongoByteBuffer, GridMongoValueAdapter> max) {
        // At least one source for the hint is required. The index name and the descriptor exclude
        // each other, while bounds may come with either.
        assert idxName != null || idxDesc != null || min != null || max != null;
        assert idxName == null || idxDesc == null : "Both index name and index descriptor can not be specified.";

        this.idxName = idxName;
        this.idxDesc = idxDesc;
        this.min = min;
        this.max = max;
    }

    public String indexName() {
        return idxName;
    }

    public Map<GridMongoByteBuffer, GridMongoValueAdapter> min() {
        return min;
    }

    public Map<GridMongoByteBuffer, GridMongoValueAdapter> max() {
        return max;
    }

    /**
     * Initializes query hint.
     * Checks index existence for given hint description and bounds. If index doesn't exist, throws exception.
     *
     * @param col Query collection metadata.
     * @return Index metadata, corresponding to the index, specified with hint.
     * @throws GridException
     */
    public GridMongoIndexMetadata init(GridMongoCollectionMetadata col) throws GridException {
        // Both bounds must name the same fields in the same order. For example, min {a, b} with
        // max {b, a} fails here, before any index lookup.
        if (min != null && max != null && !F.eqOrdered(min.keySet(), max.keySet()))
            throw new GridMongoException("$min and $max do not use the same fields.");

        GridMongoIndexMetadata idx = null;

        if (idxName != null) {
            // The first index whose name equals idxName wins. Names are compared with
            // String.equals, so case matters.
            for (GridMongoIndexMetadata idxMeta : col.indices()) {
                if (idxMeta.indexName().equals(idxName)) {
                    idx = idxMeta;

                    break;
                }
            }

            if (idx == null)
                throw new GridMongoException("No index found for specified name.");

            validateMaxMin(idx);
        }
        else if (idxDesc != null) {
            for (GridMongoIndexMetadata idxMeta : col.indices()) {
                if (idxMeta.keyDefinition().equals(idxDesc)) {
                    idx = idxMeta;

                    break;
                }
            }

            if (idx == null)
                throw new GridMongoException("No index found for specified index descriptor.");

            // The resolved name is stored so that indexName and writeExternal see it after init.
            idxName = idx.indexName();

            validateMaxMin(idx);
        }
        else if (min != null || max != null) {
            // With no name or descriptor, the field list of whichever bound is present picks the
            // first index whose key paths equal it in order. The bounds were already checked to
            // agree, so either one gives the same list. No validateMaxMin call is needed here
            // because the match itself proves the fit.
            Collection<GridMongoByteBuffer> boundFields = min != null ? min.keySet() : max.keySet();

            for (GridMongoIndexMetadata idxMeta : col.indices()) {
                if (F.eqOrdered(boundFields, idxMeta.keyDefinition().paths())) {
                    idx = idxMeta;

                    break;
                }
            }

            if (idx == null)
                throw new GridMongoException("No index found for specified index bounds.");

            idxName = idx.indexName();
        }

        assert idx != null;
        assert idxName != null;

        return idx;
    }

    /**
     * Checks if index specified with hint is consistent with min/max constraints.
     *
     * @param idx Index metadata.
     * @throws GridMongoException If validation failed.
     */
    private void validateMaxMin(GridMongoIndexMetadata idx) throws GridMongoException {
        // An index on paths (a, b) accepts bounds on exactly a then b. A bound on a alone, or on b
        // then a, is rejected.
        if (min != null && !F.eqOrdered(idx.keyDefinition().paths(), min.keySet()))
            throw new GridMongoException("Index specified with $hint does not match $min fields.");

        if (max != null && !F.eqOrdered(idx.keyDefinition().paths(), max.keySet()))
            throw new GridMongoException("Index specified with $hint does not match $max fields.");
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Only the name is written. When the hint was built from a descriptor or from bounds,
        // idxName is set only after init has run.
        U.writeString(out, idxName);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        idxName = U.readString(in);
    }
}
