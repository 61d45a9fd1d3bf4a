/*
 * Stand-in for the grid kernel's GridLongList (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/** Growable list of primitive longs. */
public class GridLongList implements Externalizable {
    private long[] arr;

    private int idx;

    public GridLongList() {
        this(16);
    }

    public GridLongList(int size) {
        arr = new long[Math.max(size, 1)];
    }

    public GridLongList(long[] arr) {
        this.arr = arr.clone();

        idx = arr.length;
    }

    /** @return {@code to} with all of {@code from} added; a new list when {@code to} is {@code null}. */
    public static GridLongList addAll(GridLongList to, GridLongList from) {
        if (to == null) {
            GridLongList res = new GridLongList(from.size());

            res.addAll(from);

            return res;
        }

        to.addAll(from);

        return to;
    }

    public void add(long x) {
        if (idx == arr.length)
            arr = Arrays.copyOf(arr, arr.length * 2);

        arr[idx++] = x;
    }

    public void addAll(GridLongList l) {
        for (int i = 0; i < l.idx; i++)
            add(l.arr[i]);
    }

    public long get(int i) {
        if (i >= idx)
            throw new IndexOutOfBoundsException("Index: " + i + ", size: " + idx);

        return arr[i];
    }

    public int size() {
        return idx;
    }

    public boolean isEmpty() {
        return idx == 0;
    }

    public boolean contains(long x) {
        for (int i = 0; i < idx; i++)
            if (arr[i] == x)
                return true;

        return false;
    }

    public void clear() {
        idx = 0;
    }

    /** @return Whether no value is repeated. */
    public boolean distinct() {
        for (int i = 0; i < idx; i++)
            for (int j = i + 1; j < idx; j++)
                if (arr[i] == arr[j])
                    return false;

        return true;
    }

    /** @return Copy of this list without the values of {@code l}. */
    public GridLongList copyWithout(GridLongList l) {
        GridLongList res = new GridLongList(idx);

        for (int i = 0; i < idx; i++)
            if (!l.contains(arr[i]))
                res.add(arr[i]);

        return res;
    }

    /** @return Whether every value of {@code l} is in this list. */
    public boolean containsAll(GridLongList l) {
        for (int i = 0; i < l.idx; i++)
            if (!contains(l.arr[i]))
                return false;

        return true;
    }

    /** Writes a list that may be {@code null}. */
    public static void writeTo(DataOutput out, GridLongList l) throws IOException {
        out.writeInt(l == null ? -1 : l.idx);

        if (l != null)
            for (int i = 0; i < l.idx; i++)
                out.writeLong(l.arr[i]);
    }

    /** Reads a list written by {@link #writeTo(DataOutput, GridLongList)}. */
    public static GridLongList readFrom(DataInput in) throws IOException {
        int size = in.readInt();

        if (size < 0)
            return null;

        GridLongList l = new GridLongList(size);

        for (int i = 0; i < size; i++)
            l.add(in.readLong());

        return l;
    }

    public long[] array() {
        return Arrays.copyOf(arr, idx);
    }

    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(idx);

        for (int i = 0; i < idx; i++)
            out.writeLong(arr[i]);
    }

    @Override public void readExternal(ObjectInput in) throws IOException {
        idx = in.readInt();

        arr = new long[Math.max(idx, 1)];

        for (int i = 0; i < idx; i++)
            arr[i] = in.readLong();
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof GridLongList))
            return false;

        GridLongList l = (GridLongList)o;

        return idx == l.idx && Arrays.equals(array(), l.array());
    }

    @Override public int hashCode() {
        return Arrays.hashCode(array());
    }

    @Override public String toString() {
        return Arrays.toString(array());
    }
}
