/* Stand-in for the grid kernel's raw DR entry: key, value (null for a removal) and their bytes, TTL, version (kernel API). */
package org.renvano.grid.kernal.processors.dr;

import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheEntry;
import org.renvano.grid.kernal.processors.cache.GridCacheVersion;
import org.renvano.grid.marshaller.GridMarshaller;

public class GridDrRawEntry<K, V> implements Map.Entry<K, V>, GridDrSenderCacheEntry<K, V> {
    private K key;
    private byte[] keyBytes;
    private V val;
    private byte[] valBytes;
    private final long ttl;
    private final long expireTime;
    private final GridCacheVersion ver;

    /** Marshaller the key was read with; the value is read with it when first asked for. */
    private transient GridMarshaller marsh;

    public GridDrRawEntry(K key, byte[] keyBytes, V val, byte[] valBytes, long ttl, long expireTime,
        GridCacheVersion ver) {
        this.key = key;
        this.keyBytes = keyBytes;
        this.val = val;
        this.valBytes = valBytes;
        this.ttl = ttl;
        this.expireTime = expireTime;
        this.ver = ver;
    }

    @Override public K key() { return key; }

    public byte[] keyBytes() { return keyBytes; }

    @Override public V value() {
        if (val == null && valBytes != null && marsh != null) {
            try {
                val = marsh.unmarshal(valBytes, null);
            }
            catch (GridException e) {
                throw new IllegalStateException("Failed to unmarshal DR entry value: " + key, e);
            }
        }
        return val;
    }

    public byte[] valueBytes() { return valBytes; }

    public long ttl() { return ttl; }

    public long expireTime() { return expireTime; }

    public GridCacheVersion version() { return ver; }

    @Override public byte dataCenterId() { return ver.dataCenterId(); }

    /** Fills the byte forms from the objects. */
    public void marshal(GridMarshaller marsh) throws GridException {
        if (keyBytes == null)
            keyBytes = marsh.marshal(key);
        if (valBytes == null && val != null)
            valBytes = marsh.marshal(val);
    }

    public void unmarshalKey(GridMarshaller marsh) throws GridException {
        this.marsh = marsh;
        if (key == null)
            key = marsh.unmarshal(keyBytes, null);
    }

    public void unmarshal(GridMarshaller marsh) throws GridException {
        unmarshalKey(marsh);
        if (val == null && valBytes != null)
            val = marsh.unmarshal(valBytes, null);
    }

    @Override public K getKey() { return key; }

    @Override public V getValue() { return value(); }

    @Override public V setValue(V val) { throw new UnsupportedOperationException(); }

    @Override public String toString() {
        return "GridDrRawEntry [key=" + key + ", val=" + val + ", ttl=" + ttl + ", ver=" + ver + ']';
    }
}
