/*
 * Stand-in for the grid kernel's functional utilities (typedef.F and util.typedef.F name it; lang.GridFunc is
 * the older name). Only members that the built files call.
 */
package org.renvano.grid.util.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import org.renvano.grid.lang.GridBiTuple;
import org.jetbrains.annotations.Nullable;
import org.renvano.grid.lang.GridClosure;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.util.lang.GridTuple;
import org.renvano.grid.util.lang.GridTuple3;

public class GridFunc {
    protected GridFunc() {
        // No-op.
    }

    public static boolean eq(@Nullable Object o1, @Nullable Object o2) {
        return o1 == null ? o2 == null : o2 != null && (o1 == o2 || o1.equals(o2));
    }

    public static boolean isEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    public static <T> boolean isEmpty(@Nullable T[] c) {
        return c == null || c.length == 0;
    }

    public static boolean isEmpty(@Nullable int[] c) {
        return c == null || c.length == 0;
    }

    public static boolean isEmpty(@Nullable byte[] c) {
        return c == null || c.length == 0;
    }

    public static boolean isEmpty(@Nullable Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(@Nullable Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** @return First element or {@code null}. */
    @Nullable public static <T> T first(@Nullable Iterable<? extends T> c) {
        if (c == null)
            return null;

        Iterator<? extends T> it = c.iterator();

        return it.hasNext() ? it.next() : null;
    }

    public static <V1, V2> org.renvano.grid.lang.GridTuple2<V1, V2> t(@Nullable V1 v1, @Nullable V2 v2) {
        return new org.renvano.grid.lang.GridTuple2<>(v1, v2);
    }

    public static <T> List<T> asList(@Nullable T... vals) {
        return vals == null || vals.length == 0 ? Collections.<T>emptyList() : Arrays.asList(vals);
    }

    public static <T> List<T> asList(@Nullable T t) {
        return t == null ? Collections.<T>emptyList() : Collections.singletonList(t);
    }

    /** @return New list of the collection's elements with the element added. */
    public static <T> Collection<T> concat(boolean cp, T t, Collection<T> c) {
        Collection<T> res = new ArrayList<>(c.size() + 1);

        res.add(t);
        res.addAll(c);

        return res;
    }

    // DR members.

    public static <T> GridTuple<T> t(@Nullable T v) {
        return new GridTuple<>(v);
    }

    public static <V1, V2, V3> org.renvano.grid.lang.GridTuple3<V1, V2, V3> t(@Nullable V1 v1, @Nullable V2 v2,
        @Nullable V3 v3) {
        return new org.renvano.grid.lang.GridTuple3<>(v1, v2, v3);
    }

    /** @return The elements' strings joined with the delimiter. */
    public static String concat(Iterable<?> c, String delim) {
        StringBuilder sb = new StringBuilder();

        for (Object o : c) {
            if (sb.length() > 0)
                sb.append(delim);

            sb.append(o);
        }

        return sb.toString();
    }

    /**
     * Filters a list: the elements that any predicate accepts are left out.
     *
     * @param c List.
     * @param copy {@code True} to return a new list, {@code false} to remove from the given one.
     * @param p Predicates.
     * @return Filtered list.
     */
    @SafeVarargs
    public static <T> List<T> filterList(List<T> c, boolean copy, @Nullable GridPredicate<? super T>... p) {
        List<T> res = new ArrayList<>();

        outer:
        for (T t : c) {
            if (p != null)
                for (GridPredicate<? super T> p0 : p)
                    if (p0 != null && p0.apply(t))
                        continue outer;

            res.add(t);
        }

        if (!copy) {
            c.retainAll(res);

            return c;
        }

        return res;
    }

    /** @return Read-only collection of the transformed elements. */
    public static <T1, T2> Collection<T2> viewReadOnly(Collection<? extends T1> c, GridClosure<? super T1, T2> trans) {
        List<T2> res = new ArrayList<>(c.size());

        for (T1 t : c)
            res.add(trans.apply(t));

        return Collections.unmodifiableList(res);
    }

    // Mongo members.

    /** @return Both lists joined, in order, in a new list. */
    public static <T> List<T> concat(boolean cp, List<? extends T> c1, List<? extends T> c2) {
        List<T> res = new ArrayList<>(c1.size() + c2.size());

        res.addAll(c1);
        res.addAll(c2);

        return res;
    }

    /** @return Whether both collections hold equal elements in the same order. */
    public static boolean eqOrdered(@Nullable Collection<?> c1, @Nullable Collection<?> c2) {
        if (c1 == c2)
            return true;

        if (c1 == null || c2 == null || c1.size() != c2.size())
            return false;

        Iterator<?> it1 = c1.iterator();
        Iterator<?> it2 = c2.iterator();

        while (it1.hasNext())
            if (!eq(it1.next(), it2.next()))
                return false;

        return true;
    }

    /** @return New list of the transformed elements. */
    public static <T, R> List<R> transformList(Collection<? extends T> c, GridClosure<? super T, R> trans) {
        List<R> res = new ArrayList<>(c.size());

        for (T t : c)
            res.add(trans.apply(t));

        return res;
    }

    /** @return Value in the map for the key, putting {@code val} when absent. */
    public static <K, V> V addIfAbsent(ConcurrentMap<K, V> map, K key, V val) {
        V old = map.putIfAbsent(key, val);

        return old == null ? val : old;
    }

    @Nullable public static <K, V> Map.Entry<K, V> firstEntry(Map<K, V> m) {
        Iterator<Map.Entry<K, V>> it = m.entrySet().iterator();

        return it.hasNext() ? it.next() : null;
    }

    /** @return Predicate true when all given (non-null) predicates are true. */
    @SafeVarargs
    public static <T> GridPredicate<T> and(@Nullable final GridPredicate<? super T>... ps) {
        return new GridPredicate<T>() {
            @Override public boolean apply(T t) {
                if (ps != null)
                    for (GridPredicate<? super T> p : ps)
                        if (p != null && !p.apply(t))
                            return false;

                return true;
            }
        };
    }
}
