/*
 * Builds one replica per configured remote data center at start, optionally backed by a persistent
 * store, and then relays replication requests from cluster nodes to those replicas. Each entry of
 * a request is wrapped into its own length-prefixed external batch request. That request is either
 * offered straight to the matching replicas or written to the store together with its target data
 * center ids. A single NIO worker thread owns the shared selector: it refreshes the replicas and
 * the nodes behind the registered keys, then dispatches connect, read and write readiness to the
 * replica node attached to each key. start must run before onReplicationRequest, because start
 * creates the node-cache map, the replicas and the worker.
 */
package org.renvano.grid.kernal.processors.dr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.renvano.grid.GridException;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.dr.GridDrMode;
import org.renvano.grid.dr.GridDrPersistencePolicy;
import org.renvano.grid.dr.GridDrPersistentStoreConfiguration;
import org.renvano.grid.dr.GridDrSendHubConfiguration;
import org.renvano.grid.dr.GridDrSendRemoteConfiguration;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.cache.GridCacheAttributes;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchRequest;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequestEntry;
import org.renvano.grid.kernal.processors.dr.store.GridDrStoreImpl;
import org.renvano.grid.lang.GridTuple2;
import org.renvano.grid.lang.utils.GridUuid;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.X;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

/**
 * Replication send hub - multiplexes all replication data between local cluster and replica hubs.
 */
class GridDrSendHub<K, V> {
    /**
     * Read in start rather than in the constructor; the worker uses its health-check frequency as
     * the select timeout.
     */
    private GridDrSendHubConfiguration cfg;

    private final GridKernalContext ctx;

    private final GridLogger log;

    /**
     * Taken from the grid configuration at construction and used to serialize every external batch
     * request.
     */
    private GridMarshaller marsh;

    /**
     * Worker running the selector loop; stop cancels and joins it before touching the replicas.
     */
    private SendHubClient client;

    /** {@code (NodeId, CacheName) -> DR mode} mapping. */
    private Map<GridTuple2<UUID, String>, GridDrMode> nodeCacheCfgs;

    /**
     * Filled only in start, before the worker thread begins; after that it is only iterated.
     */
    private final Collection<GridDrSendHubReplica> replicas = new HashSet<>();

    /**
     * Opened lazily by the worker and reopened whenever it is closed; it is also handed to
     * replica.offer.
     */
    private Selector selector;

    /**
     * Non-null only under the DR_ALWAYS persistence policy; when present, entries are stored
     * instead of offered, and the sender's response is delayed until all entries are stored.
     */
    private GridDrStoreImpl store;

    /**
     * @param ctx Kernal context.
     */
    GridDrSendHub(GridKernalContext ctx) {
        this.ctx = ctx;

        log = ctx.log(GridDrSendHub.class);

        marsh = ctx.config().getMarshaller();
    }

    /**
     * @throws GridException If failed.
     */
    void start() throws GridException {
        if (log.isDebugEnabled())
            log.debug("Starting replication hub.");

        // The assertion makes a send hub configuration a precondition of start.
        cfg = ctx.config().getReplicationSendHubConfiguration();

        assert cfg != null;

        // The store is fully configured from the persistent store settings before store.start is
        // called.
        if (cfg.getPersistencePolicy() == GridDrPersistencePolicy.DR_ALWAYS) {
            GridDrPersistentStoreConfiguration storeCfg = cfg.getPersistentStoreConfiguration();

            assert storeCfg != null;

            store = new GridDrStoreImpl();

            store.setDirectoryPath(storeCfg.getDirectoryPath());
            store.setMaxFilesNumber(storeCfg.getMaxFilesCount());
            store.setMaxFileSize(storeCfg.getMaxFileSize());
            store.setOverflowMode(storeCfg.getOverflowMode());
            store.setCheckPointPeriod(storeCfg.getCheckpointFrequency());
            store.setChecksum(storeCfg.isChecksumEnabled());
            store.setReadBufferSize(storeCfg.getReadBufferSize());

            // Started before any replica is built; every replica receives this store reference,
            // which is null when not persisting.
            store.start(ctx);
        }

        GridDrSendRemoteConfiguration[] replicaCfgs = cfg.getRemoteDataCenters();

        for (GridDrSendRemoteConfiguration replicaCfg : replicaCfgs) {
            // The outbound host falls back in three steps: the replica's own setting, then the
            // grid localHost, then U.getLocalHost().
            String locHostStr = replicaCfg.getLocalOutboundHost();

            if (locHostStr == null)
                locHostStr = ctx.config().getLocalHost();

            InetAddress locHost;

            try {
                locHost = locHostStr != null ? InetAddress.getByName(locHostStr) : U.getLocalHost();
            }
            catch (IOException e) {
                throw new GridException("Configuration parameter 'localHost' cannot be resolved to local address.", e);
            }

            // A LinkedHashSet drops duplicate receive hub addresses while keeping their configured
            // order.
            Collection<InetSocketAddress> addrs = new LinkedHashSet<>();

            for (String addrStr : replicaCfg.getReceiveHubAddresses())
                addrs.add(parseAddress(addrStr));

            GridDrSendHubReplica replica = new GridDrSendHubReplica(
                ctx,
                replicaCfg.getDataCenterId(),
                replicaCfg.getIgnoredDataCenterIds(),
                replicaCfg.getReceiveHubLoadBalancingPolicy(),
                locHost,
                addrs,
                store
            );

            // Each replica is started before it becomes visible in the replicas set.
            replica.start();

            replicas.add(replica);
        }

        nodeCacheCfgs = new HashMap<>();

        // Registration happens only after the replicas and the node-cache map exist.
        ctx.replication().registerSendHub(this);

        client = new SendHubClient();

        if (log.isDebugEnabled())
            log.debug("Starting replication send hub client [dataCenterId=" + ctx.config().getDataCenterId() + "]");

        // The worker runs on its own GridThread; the selector is only created once its body
        // begins.
        new GridThread(client).start();
    }

    /**
     * @param cancel Cancel flag.
     * @param wait Wait flag.
     */
    void stop(boolean cancel, boolean wait) {
        if (log.isDebugEnabled())
            log.debug("Stopping replication send hub.");

        // The worker is cancelled and joined first; on exit its body disconnects every keyed node
        // and closes the selector.
        U.cancel(client);
        U.join(client, log);

        for (GridDrSendHubReplica replica : replicas)
            replica.stop();

        // The store is stopped last, after the replicas that hold a reference to it.
        if (store != null)
            store.stop();
    }

    /**
     * @param nodeId Node id.
     * @param id Request id.
     * @param cacheName Cache name.
     * @param dataCenterIds Target data center ids.
     * @param entries Entries.
     * @param entryCnt Entry count.
     */
    void onReplicationRequest(UUID nodeId, long id, String cacheName, Collection<Byte> dataCenterIds,
        Iterable<GridDrInternalRequestEntry> entries, int entryCnt) {
        // Combining the sender node id with its request number keeps ids from different nodes
        // distinct.
        GridUuid reqId = new GridUuid(nodeId, id);

        // Looked up from node attributes and cached; a null result trips the assertion.
        GridDrMode drMode = cacheDrMode(nodeId, cacheName);

        assert drMode != null;

        // Without a store, the sender gets one response before any entry is offered. With a store,
        // it gets one response after all entries are stored.
        if (store == null) {
            ctx.replication().sendReplicationResponse(nodeId, cacheName, id, null);
        }

        try {
            for (GridDrInternalRequestEntry entry : entries) {
                byte srcDataCenterId = entry.dataCenterId();

                if (srcDataCenterId == 0)
                    srcDataCenterId = ctx.config().getDataCenterId(); // If 0, then local DC.

                // Each entry becomes a separate external request, so an internal request with 3
                // entries yields 3 framed byte arrays, each offered or stored on its own.
                byte[] extReq = prepareExternalRequest(reqId, cacheName, srcDataCenterId, entry.entryCount(),
                    entry.dataBytes());

                if (store == null) {
                    for (GridDrSendHubReplica replica : replicas)
                        offerIfNeeded(replica, srcDataCenterId, dataCenterIds, reqId, extReq);
                }
                else {
                    storeIfNeeded(srcDataCenterId, dataCenterIds, reqId, extReq);
                }
            }

            if (store != null)
                ctx.replication().sendReplicationResponse(nodeId, cacheName, id, null);
        }
        catch (GridException e) {
            // An error response is sent only if the sender is still alive and answers a ping;
            // otherwise the failure is only logged at debug level. Without a store, this follows
            // the response already sent before the loop.
            if (ctx.discovery().alive(nodeId) && ctx.discovery().pingNode(nodeId)) {
                U.error(log, "Failed to process replication request: " + reqId, e);

                ctx.replication().sendReplicationResponse(nodeId, cacheName, id, e);
            }
            else if (log.isDebugEnabled())
                log.debug("Failed to reply to node (node has left) [err=" + e.getMessage() + ", nodeId=" + nodeId + ']');
        }
    }

    /**
     * Prints memory stats.
     */
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR send hub memory stats [grid=" + ctx.gridName() + ']');

        // Each replica prints its own statistics beneath the grid header.
        for (GridDrSendHubReplica replica : replicas)
            replica.printMemoryStats();
    }

    /**
     * Resolves DR mode of the cache on the given node from its attributes, caching the result.
     *
     * @param nodeId Node id.
     * @param cacheName Cache name.
     * @return DR mode or {@code null} if not found.
     */
    private GridDrMode cacheDrMode(UUID nodeId, String cacheName) {
        // Only non-null results are cached, so an unknown node or cache re-reads the node
        // attributes on every call.
        GridTuple2<UUID, String> key = F.t(nodeId, cacheName);

        GridDrMode res = nodeCacheCfgs.get(key);

        if (res == null) {
            GridRichNode node = ctx.grid().node(nodeId);

            if (node != null) {
                // The cache must appear in the node's replication cache list before its
                // GridCacheAttributes are searched for the DR mode.
                Collection<String> replicationCaches = (Collection)node.attribute("org.renvano.replication.caches");

                for (String replicationCache : replicationCaches) {
                    if (F.eq(cacheName, replicationCache)) {
                        GridCacheAttributes[] cacheAttrs = (GridCacheAttributes[])node.attribute("org.renvano.cache");

                        for (GridCacheAttributes cacheAttr : cacheAttrs) {
                            // If several attributes carry the same cache name, the last match
                            // wins.
                            if (F.eq(cacheName, cacheAttr.cacheName())) {
                                res = cacheAttr.drMode();

                                nodeCacheCfgs.put(key, res);
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * @param srcDataCenterId Data center id where request originates from.
     * @param destDataCenterIds Data center ids request should be delivered to. If empty,
     *      all data centers (other than request sender and ignored) will be used.
     * @param id Request id.
     * @param extReq External request.
     * @throws GridException If failed.
     */
    private void storeIfNeeded(byte srcDataCenterId, @Nullable Collection<Byte> destDataCenterIds, GridUuid id,
        byte[] extReq) throws GridException {
        assert store != null;

        // A replica is a target when the destination list is null or empty, or contains its id,
        // and when its ignore list lacks the source id. Example: destinations {2}, replicas 2 and
        // 3, replica 2 ignoring source 1, source 1 gives no targets.
        List<Byte> targets = new ArrayList<>(replicas.size());

        for (GridDrSendHubReplica replica : replicas) {
            if (!F.isEmpty(destDataCenterIds)) {
                if (!destDataCenterIds.contains(replica.dataCenterId()))
                    continue;
            }

            if (replica.ignoreList().contains(srcDataCenterId))
                continue;

            targets.add(replica.dataCenterId());
        }

        // If no replica qualifies, the entry is neither stored nor offered.
        if (!F.isEmpty(targets)) {
            // The boxed id list is copied into a primitive array for store.store.
            byte[] targetArr = new byte[targets.size()];

            for (int i = 0; i < targets.size(); i++)
                targetArr[i] = targets.get(i);

            store.store(targetArr, id, extReq);
        }
    }

    /**
     * @param replica Replica to offer request to.
     * @param srcDataCenterId Data center id where request originates from.
     * @param destDataCenterIds Data center ids request should be delivered to. If empty,
     *      all data centers (other than request sender and ignored) will be used.
     * @param reqId Request id.
     * @param extReq External request.
     * @throws GridInterruptedException If thread has been interrupted.
     */
    private void offerIfNeeded(GridDrSendHubReplica replica, byte srcDataCenterId,
        @Nullable Collection<Byte> destDataCenterIds, GridUuid reqId, byte[] extReq) throws GridInterruptedException {
        // Same filter as storeIfNeeded, applied to one replica at a time.
        if (!F.isEmpty(destDataCenterIds)) {
            if (!destDataCenterIds.contains(replica.dataCenterId()))
                return;
        }

        if (replica.ignoreList().contains(srcDataCenterId))
            return;

        replica.offer(reqId, extReq, selector);
    }

    /**
     * @param addrStr Address string.
     * @return Address as sock addr.
     */
    private InetSocketAddress parseAddress(String addrStr) {
        // A trailing colon is stripped, so "host:" falls through to the default port.
        if (addrStr.endsWith(":"))
            addrStr = addrStr.substring(0, addrStr.length() - 1);

        InetSocketAddress addr;

        // "host:50000" yields port 50000, and "host" yields 49000. Tokens after a second colon are
        // ignored, and a non-numeric port throws NumberFormatException out of start.
        if (addrStr.indexOf(':') >= 0) {
            StringTokenizer st = new StringTokenizer(addrStr, ":");

            String hostname = st.nextToken();

            int port = Integer.parseInt(st.nextToken());

            addr = new InetSocketAddress(hostname, port);
        }
        else
            addr = new InetSocketAddress(addrStr, 49000);

        return addr;
    }

    /**
     * @param reqId Replication request id.
     * @param cacheName Cache name.
     * @param dataCenterId Data center id where request originates from.
     * @param entryCnt Entries count.
     * @param dataBytes Entries data.
     * @return Marshalled external request.
     * @throws GridException In case of error.
     */
    private byte[] prepareExternalRequest(GridUuid reqId,
        String cacheName,
        byte dataCenterId,
        int entryCnt,
        byte[] dataBytes) throws GridException {
        GridDrExternalBatchRequest<K, V> extReq = new GridDrExternalBatchRequest<>(reqId, cacheName, dataCenterId,
            entryCnt, dataBytes);

        byte[] req = marsh.marshal(extReq);

        // Prefix with size.
        return U.join(U.intToBytes(req.length), req);
    }

    /**
     * NIO worker that serves connections to all replica nodes.
     */
    private class SendHubClient extends GridWorker {
        private SendHubClient() {
            // The worker thread is named "dr-nio-client" within this grid.
            super(ctx.gridName(), "dr-nio-client", GridDrSendHub.this.log);
        }

        /** {@inheritDoc} */
        @Override public void body() {
            // Each pass ensures a selector, refreshes the replicas and the node behind every valid
            // key, waits for readiness, then dispatches ready keys.
            while (!isCancelled()) {
                try {
                    // After disconnectAll closes the selector on an error, the next pass opens a
                    // fresh one and refreshes the replicas against it.
                    if (selector == null || !selector.isOpen())
                        selector = SelectorProvider.provider().openSelector();

                    for (GridDrSendHubReplica replica : replicas)
                        replica.refresh(selector);

                    // Every registered key, not only the selected ones, has its node refreshed on
                    // each pass, even when no I/O is ready.
                    Iterator<SelectionKey> keys = selector.keys().iterator();

                    while (keys.hasNext()) {
                        SelectionKey key = keys.next();

                        if (!key.isValid()) {
                            continue;
                        }

                        GridDrSendHubReplicaNode node = (GridDrSendHubReplicaNode)key.attachment();

                        assert node != null;

                        node.refreshAfterReplica(key);
                    }

                    // The health-check frequency bounds the wait, so refreshes run at least that
                    // often while idle. A value of 0 makes select block until a key is ready.
                    if (selector.select(cfg.getHealthCheckFrequency()) == 0)
                        continue;

                    Set<SelectionKey> selectedKeys = selector.selectedKeys();

                    Iterator<SelectionKey> iter = selectedKeys.iterator();

                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();

                        // The key is removed from the selected set; otherwise it would remain
                        // there and be handled again after the next select.
                        iter.remove();

                        if (!key.isValid())
                            continue;

                        GridDrSendHubReplicaNode node = (GridDrSendHubReplicaNode)key.attachment();

                        assert node != null;

                        // Connect readiness is handled alone; within one pass, read takes
                        // precedence over write.
                        if (key.isConnectable()) {
                            node.onConnect(key);

                            continue;
                        }

                        try {
                            if (key.isReadable())
                                node.onRead(key);
                            else if (key.isWritable())
                                node.onWrite(key);
                        }
                        catch (Exception e) {
                            U.error(log, "An exception during IO operation on the node, will " +
                                "disconnect: [replicaNode=" + node + ']', e);

                            node.disconnect(key);
                        }
                    }
                }
                catch (Exception e) {
                    // Any other failure disconnects every node and closes the selector, and the
                    // loop continues unless it is cancelled.
                    U.error(log, "Send hub client exception, all replicas will be disconnected.", e);

                    disconnectAll();
                }
            }

            // Final cleanup once cancellation ends the loop.
            disconnectAll();
        }

        /**
         * Disconnects all registered replica nodes and closes the selector.
         */
        private void disconnectAll() {
            // The selector is null if the worker never opened one.
            if (selector != null) {
                for (SelectionKey key : selector.keys()) {
                    GridDrSendHubReplicaNode node = (GridDrSendHubReplicaNode)key.attachment();

                    assert node != null;

                    node.disconnect(key);
                }

                U.closeQuiet(selector);
            }
        }
    }
}
