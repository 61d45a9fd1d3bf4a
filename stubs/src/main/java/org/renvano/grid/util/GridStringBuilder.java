/* Stand-in for the grid kernel's string builder with short method names (SB names it). */
package org.renvano.grid.util;

public class GridStringBuilder {
    private final StringBuilder impl;

    public GridStringBuilder() {
        impl = new StringBuilder(16);
    }

    public GridStringBuilder(int cap) {
        impl = new StringBuilder(cap);
    }

    public GridStringBuilder(String str) {
        impl = new StringBuilder(str);
    }

    public GridStringBuilder a(Object obj) {
        impl.append(obj);

        return this;
    }

    public GridStringBuilder a(String str) {
        impl.append(str);

        return this;
    }

    public GridStringBuilder a(char c) {
        impl.append(c);

        return this;
    }

    public GridStringBuilder a(int i) {
        impl.append(i);

        return this;
    }

    public GridStringBuilder a(long l) {
        impl.append(l);

        return this;
    }

    /** Deletes the characters from start (inclusive) to end (exclusive). */
    public GridStringBuilder d(int start, int end) {
        impl.delete(start, end);

        return this;
    }

    /** Sets the length. */
    public void setLength(int len) {
        impl.setLength(len);
    }

    public int length() {
        return impl.length();
    }

    @Override public String toString() {
        return impl.toString();
    }
}
