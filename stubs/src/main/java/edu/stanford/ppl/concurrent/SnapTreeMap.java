/*
 * Stand-in for the SnapTree concurrent map in the form the grid kernel ships it: the published
 * snaptree 0.1 keeps comparable() and its nodes private and has no node-update hook, which the
 * Mongo range index overrides. A sorted concurrent map (skip list) with cheap-enough clone()
 * snapshots, the lookup hook comparable(Object) and the hook afterNodeUpdate_nl(Node, Object).
 */
package edu.stanford.ppl.concurrent;

import java.util.Comparator;
import java.util.concurrent.ConcurrentSkipListMap;

public class SnapTreeMap<K, V> extends ConcurrentSkipListMap<K, V> {
    /** Tree node as the update hook sees it. */
    protected static class Node<K, V> {
        /** Key; the hook may replace it. */
        public K key;

        /** Value. */
        public V value;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }

    /** Key order of the map's user. */
    private final Comparator<? super K> cmp;

    public SnapTreeMap(final Comparator<? super K> cmp) {
        super(new Hooked<K>());

        this.cmp = cmp;

        ((Hooked<K>)comparator()).map = this;
    }

    /**
     * @param key Key being looked up or stored.
     * @return Comparable form of the key; by default it compares through the map's comparator.
     */
    @SuppressWarnings("unchecked")
    protected Comparable<? super K> comparable(final Object key) {
        return new Plain<>((K)key, cmp);
    }

    /**
     * Called after {@code put} replaced the value of an existing node.
     *
     * @param node Node with its old key and new value.
     * @param val New value.
     */
    protected void afterNodeUpdate_nl(Node<K, V> node, Object val) {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public V put(K key, V val) {
        while (true) {
            V old = putIfAbsent(key, val);

            if (old == null)
                return null;

            K oldKey = ceilingKey(key);

            if (oldKey == null || comparator().compare(oldKey, key) != 0)
                continue;

            Node<K, V> node = new Node<>(oldKey, val);

            afterNodeUpdate_nl(node, val);

            if (node.key != oldKey) {
                // A new key object replaces the old one for the same slot.
                if (!remove(oldKey, old))
                    continue;

                if (putIfAbsent(node.key, val) != null)
                    continue;
            }
            else if (!replace(key, old, val))
                continue;

            return old;
        }
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override public SnapTreeMap<K, V> clone() {
        return (SnapTreeMap<K, V>)super.clone();
    }

    /** Default comparable: the map's comparator. */
    private static class Plain<K> implements Comparable<K> {
        private final K key;

        private final Comparator<? super K> cmp;

        Plain(K key, Comparator<? super K> cmp) {
            this.key = key;
            this.cmp = cmp;
        }

        @Override public int compareTo(K o) {
            return cmp.compare(key, o);
        }
    }

    /** Comparator that lets either side's comparable() form decide. */
    private static class Hooked<K> implements Comparator<K>, java.io.Serializable {
        private SnapTreeMap<K, ?> map;

        @SuppressWarnings("unchecked")
        @Override public int compare(K k1, K k2) {
            Comparable<? super K> c1 = map.comparable(k1);

            if (!(c1 instanceof Plain))
                return c1.compareTo(k2);

            Comparable<? super K> c2 = map.comparable(k2);

            if (!(c2 instanceof Plain))
                return -c2.compareTo(k1);

            return map.cmp.compare(k1, k2);
        }
    }
}
