/* Stand-in for the grid kernel's cache affinity: keys map to partitions by hash; a stand-in node's cache is local, so the local node is primary for all (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.renvano.grid.GridNode;

public class GridCacheAffinityManager<K, V> {
    /** Number of partitions. */
    public static final int PARTS = 16;

    private final GridCacheContext<K, V> cctx;

    public GridCacheAffinityManager(GridCacheContext<K, V> cctx) { this.cctx = cctx; }

    public int partitions() { return PARTS; }

    public int partition(Object key) {
        org.renvano.grid.cache.affinity.GridCacheAffinityMapper mapper = cctx.config().getAffinityMapper();

        if (mapper != null)
            key = mapper.affinityKey(key);

        return (key.hashCode() & Integer.MAX_VALUE) % PARTS;
    }

    /** @return Nodes of the key, primary first. */
    public Collection<GridNode> nodes(K key, long topVer) { return Collections.singletonList(cctx.localNode()); }

    public boolean primary(GridNode node, K key, long topVer) { return node.id().equals(cctx.localNodeId()); }

    public Set<Integer> primaryPartitions(UUID nodeId, long topVer) {
        Set<Integer> res = new HashSet<>();
        if (nodeId.equals(cctx.localNodeId()))
            for (int i = 0; i < PARTS; i++)
                res.add(i);
        return res;
    }

    public long affinityTopologyVersion() { return cctx.discovery().topologyVersion(); }

    /** @return Primary node of the key. */
    public GridNode primary(K key, long topVer) { return cctx.localNode(); }
}
