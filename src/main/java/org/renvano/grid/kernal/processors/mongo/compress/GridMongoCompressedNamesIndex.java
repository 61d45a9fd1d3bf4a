/*
 * Maps field names to short indices and back. createNamesIndex returns the shared index, which
 * gives non-negative indices in order of first use through computeIfAbsent and a copy-on-write
 * list. Its temporary child hands out negative indices for names the shared map lacks, without
 * adding them to the shared map.
 */
package org.renvano.grid.kernal.processors.mongo.compress;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.lang.utils.GridConcurrentHashMap;

public abstract class GridMongoCompressedNamesIndex {
    /**
     * @param idx Field name index.
     * @return Field name.
     */
    public abstract GridMongoByteBuffer fieldName(short idx);

    /**
     * @param fieldName Field name bytes.
     * @return Index.
     */
    public abstract short fieldNameIndex(GridMongoByteBuffer fieldName);

    /**
     * @return Temporary names index.
     */
    public abstract GridMongoCompressedNamesIndex tempNamesIndex();

    /**
     * @return Names index.
     */
    public static GridMongoCompressedNamesIndex createNamesIndex() {
        return new GridMongoCompressedNamesIndex() {
            private final GridConcurrentHashMap<GridMongoByteBuffer, Short> map = new GridConcurrentHashMap<>();

            private final CopyOnWriteArrayList<GridMongoByteBuffer> names = new CopyOnWriteArrayList<>();

            // computeIfAbsent runs this for a name missing from the map. The name is appended to
            // the list and its position there becomes its index: the first name gets 0, the next
            // 1. Indices must stay within Short.MAX_VALUE.
            private final GridConcurrentHashMap.Fun<GridMongoByteBuffer, Short> mapFun =
                new GridConcurrentHashMap.Fun<GridMongoByteBuffer, Short>() {
                    @Override public Short apply(GridMongoByteBuffer fieldName) {
                        names.add(fieldName);

                        int arrIdx = names.lastIndexOf(fieldName);

                        assert arrIdx >= 0 && arrIdx <= Short.MAX_VALUE : arrIdx;

                        return (short)arrIdx;
                    }
                };

            /** {@inheritDoc} */
            @Override public GridMongoByteBuffer fieldName(short idx) {
                assert idx >= 0 : (int)idx;

                GridMongoByteBuffer fieldName = names.get(idx);

                assert fieldName != null : (int)idx;

                return fieldName;
            }

            /** {@inheritDoc} */
            @Override public short fieldNameIndex(GridMongoByteBuffer fieldName) {
                return map.computeIfAbsent(fieldName, mapFun);
            }

            /** {@inheritDoc} */
            @Override public GridMongoCompressedNamesIndex tempNamesIndex() {
                final GridMongoCompressedNamesIndex parent = this;

                return new GridMongoCompressedNamesIndex() {
                    /** Map from name to it's index. */
                    private final Map<GridMongoByteBuffer, Short> locNamesMap = new HashMap<>();

                    /** Local names array. */
                    private GridMongoByteBuffer[] locNames = new GridMongoByteBuffer[32];

                    /** Elements counter. */
                    private int locCntr;

                    /** {@inheritDoc} */
                    @Override public GridMongoByteBuffer fieldName(short idx) {
                        // Negative indices belong to this temporary index. Slot -idx of locNames
                        // holds the name, so -1 maps to locNames[1] and slot 0 is never used.
                        if (idx < 0) {
                            int arrIdx = -idx;

                            assert arrIdx >= 0 && arrIdx < locNames.length : arrIdx;

                            GridMongoByteBuffer fieldName = locNames[arrIdx];

                            assert fieldName != null : (int)idx;

                            return fieldName;
                        }

                        // Non-negative indices are delegated to the shared parent.
                        return parent.fieldName(idx);
                    }

                    /** {@inheritDoc} */
                    @Override public short fieldNameIndex(GridMongoByteBuffer fieldName) {
                        Short idx = locNamesMap.get(fieldName);

                        if (idx != null)
                            return idx;

                        // The parent's map is only read here, so a name it lacks is never
                        // registered in the shared index.
                        idx = map.get(fieldName);

                        if (idx != null)
                            return idx;

                        // New local indices count down from -1. The first unknown name gets -1 and
                        // array slot 1, the second gets -2 and slot 2.
                        locCntr--;

                        assert locCntr >= Short.MIN_VALUE && locCntr < 0 : locCntr;

                        int arrIdx = -locCntr;

                        // The array grows by 32 slots when the next slot would fall just past its
                        // end. With the initial 32 slots, the 32nd local name triggers growth to
                        // 64.
                        if (arrIdx == locNames.length)
                            locNames = Arrays.copyOf(locNames, locNames.length + 32);

                        locNames[arrIdx] = fieldName;

                        idx = (short)locCntr;

                        locNamesMap.put(fieldName, idx);

                        return idx;
                    }

                    /** {@inheritDoc} */
                    @Override public GridMongoCompressedNamesIndex tempNamesIndex() {
                        // Temporary indices cannot be nested.
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}
