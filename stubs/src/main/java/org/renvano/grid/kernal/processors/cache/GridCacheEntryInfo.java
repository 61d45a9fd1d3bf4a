/* Stand-in for the grid kernel's cache entry info: key, value, their bytes, TTL and version of one entry (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

public class GridCacheEntryInfo<K, V> {
    private K key;
    private byte[] keyBytes;
    private V val;
    private byte[] valBytes;
    private long ttl;
    private long expireTime;
    private GridCacheVersion ver;

    public K key() { return key; }
    public void key(K key) { this.key = key; }
    public byte[] keyBytes() { return keyBytes; }
    public void keyBytes(byte[] keyBytes) { this.keyBytes = keyBytes; }
    public V value() { return val; }
    public void value(V val) { this.val = val; }
    public byte[] valueBytes() { return valBytes; }
    public void valueBytes(byte[] valBytes) { this.valBytes = valBytes; }
    public long ttl() { return ttl; }
    public void ttl(long ttl) { this.ttl = ttl; }
    public long expireTime() { return expireTime; }
    public void expireTime(long expireTime) { this.expireTime = expireTime; }
    public GridCacheVersion version() { return ver; }
    public void version(GridCacheVersion ver) { this.ver = ver; }
}
