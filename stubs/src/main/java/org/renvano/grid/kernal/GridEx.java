/* Stand-in for the grid kernel's extended (internal) grid interface. */
package org.renvano.grid.kernal;

import org.renvano.grid.util.lang.GridTuple3;
import org.renvano.grid.streamer.GridStreamer;
import org.renvano.grid.product.GridProductLicense;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.ggfs.GridGgfs;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.GridProjection;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridException;
import java.util.UUID;
import java.util.Map;
import java.util.Collection;
import org.renvano.grid.Grid;
import org.renvano.grid.dr.GridDr;
import org.renvano.grid.kernal.processors.cache.GridCacheAdapter;
import org.jetbrains.annotations.Nullable;

public interface GridEx extends Grid {
    /** @return The node's cache of this name, with its internal members; {@code null} if none. */
    @Nullable public <K, V> GridCacheAdapter<K, V> cachex(@Nullable String name);

    /** @return Data center replication of the node, {@code null} if the node runs no DR processor. */
    @Nullable public GridDr dr();

    /**
     * @param p Filters (all caches when none).
     * @return Caches of this node that pass the filters.
     */
    public <K, V> Collection<GridCache<K, V>> cachesx(GridPredicate<? super GridCache<?, ?>>... p);

    /** @return Whether every given event type is recorded on this node. */
    public boolean allEventsUserRecordable(int[] types);

    /** @return Whether the node answers (is in the topology). */
    public boolean pingNode(UUID nid);

    /** @return Nodes on the host of the given node (same MAC addresses). */
    public GridProjection forHost(GridNode node);

    /**
     * Starts nodes on hosts. The stand-in starts them in this JVM, for hosts of this machine only.
     *
     * @param hosts Host specifications: "host", "nodes" (count), "cfg" (Spring XML path).
     * @param dflts Defaults for keys a host does not give.
     * @param restart Whether running nodes of the host are restarted (the stand-in starts new ones).
     * @param timeout Connection timeout.
     * @param maxConn Maximum parallel connections.
     * @return Future of the results: host, success and error message.
     */
    public GridFuture<Collection<GridTuple3<String, Boolean, String>>> startNodes(
        Collection<Map<String, Object>> hosts, @Nullable Map<String, Object> dflts, boolean restart, int timeout,
        int maxConn) throws GridException;

    /** Stops the nodes of this JVM with the given ids. */
    public void stopNodes(Collection<UUID> nids) throws GridException;

    /** Stops the nodes of this JVM with the given ids and starts them again with their configurations. */
    public void restartNodes(Collection<UUID> nids) throws GridException;

    /** @return Whether the node can be restarted by the console (its process has a success file). */
    public boolean isRestartEnabled();

    /** @return Whether JMX remote access is enabled for this JVM. */
    public boolean isJmxRemoteEnabled();

    /** @return Licence of the node, {@code null} if none. */
    @Nullable public GridProductLicense license();

    /** @return Milliseconds left of the licence grace period, 0 if none runs. */
    public long licenseGracePeriodLeft();

    /** Resets the compute metrics of this node. */
    public void resetMetrics();

    /** @return GGFS of this name; the stand-in starts none. */
    @Nullable public GridGgfs ggfs(String name);

    /** @return Streamer of this name; the stand-in starts none. */
    @Nullable public GridStreamer streamer(String name);
}
