package org.renvano.grid.kernal.processors.dr.ent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.renvano.grid.GridException;
import org.renvano.grid.GridUuid;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubLoadBalancingMode;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConnectionConfiguration;
import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStore;
import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStoreCursor;
import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStoreEntry;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.util.ConcurrentLinkedDeque8;
import org.renvano.grid.util.ThreadLocalRandom8;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.X;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Handles one remote data center.
 */
public class GridDrSenderRemoteDataCenter<K, V> {
    /** */
    private final GridLogger log;

    /** */
    @GridToStringExclude
    private final GridDrSenderHubConfiguration cfg;

    /** */
    private final byte dataCenterId;

    /** Set of all related data center IDs. */
    private final Collection<Byte> ignoreList;

    /** */
    private final GridDrReceiverHubLoadBalancingMode rcvHubLoadBalancingMode;

    /** */
    private final List<GridDrSenderRemoteDataCenterNode<K, V>> nodes;

    /** */
    @GridToStringExclude
    private int lastNodeIdx;

    /** */
    private final ConcurrentLinkedDeque8<GridBiTuple<GridUuid, GridDrSenderHubRequest>> waiting = 
        new ConcurrentLinkedDeque8<>();

    /** */
    private final Lock stateLock = new ReentrantLock();

    /** */
    private volatile DataCenterState state = DataCenterState.CONNECTING;

    /** */
    @GridToStringExclude
    private int connNodeCnt;

    /** */
    @GridToStringExclude
    private final Semaphore queueSem;

    /** */
    @GridToStringExclude
    private final GridDrSenderHub sndHub;

    /** */
    @GridToStringExclude
    private final GridDrSenderHubStore store;

    /** */
    @GridToStringExclude
    private volatile GridDrSenderHubStoreCursor storeCursor;

    /**
     * @param proc Replication processor.
     * @param connCfg Connection configuration for this remote data center.
     * @throws GridException If configuration is invalid.
     */
    GridDrSenderRemoteDataCenter(GridEntDrProcessor<K, V> proc, GridDrSenderHubConnectionConfiguration connCfg)
        throws GridException {
        assert proc != null;
        assert connCfg != null;

        log = proc.context().log(GridDrSenderRemoteDataCenter.class);

        cfg = proc.context().config().getDrSenderHubConfiguration();

        // A max queue size of zero or less means no semaphore, and refresh then drains the store
        // into waiting without limit.
        queueSem = cfg.getMaxQueueSize() > 0 ? new Semaphore(cfg.getMaxQueueSize()) : null;

        dataCenterId = connCfg.getDataCenterId();

        ignoreList = createIgnoreList(connCfg);

        rcvHubLoadBalancingMode = connCfg.getReceiverHubLoadBalancingMode();

        InetAddress locAddr = createLocalAddress(proc.context(), connCfg);
        Collection<InetSocketAddress> rmtAddrs = createRemoteAddresses(connCfg);

        List<GridDrSenderRemoteDataCenterNode<K, V>> nodes0 = new ArrayList<>(rmtAddrs.size());

        // There is one node per distinct receiver address, in configuration order. Duplicates were
        // dropped by the LinkedHashSet.
        for (InetSocketAddress addr : rmtAddrs)
            nodes0.add(new GridDrSenderRemoteDataCenterNode<>(proc, this, locAddr, addr));

        nodes = Collections.unmodifiableList(nodes0);

        sndHub = proc.senderHub();

        store = sndHub.store();
    }

    /**
     * @param ctx Context.
     * @param connCfg Connection configuration for this remote data center.
     * @return Local address.
     * @throws GridException If configuration is invalid.
     */
    private static InetAddress createLocalAddress(GridKernalContext ctx,
        GridDrSenderHubConnectionConfiguration connCfg) throws GridException {
        String locHostStr = connCfg.getLocalOutboundHost();

        // Falls back from the connection's outbound host to the grid local host, and then to
        // U.getLocalHost.
        if (locHostStr == null)
            locHostStr = ctx.config().getLocalHost();

        try {
            InetAddress res = locHostStr != null ? InetAddress.getByName(locHostStr) :
                U.getLocalHost();

            return res;
        }
        catch (IOException e) {
            throw new GridException("DR sender hub configuration parameter 'localHost' cannot be resolved " +
                "to local address: " + locHostStr, e);
        }
    }

    /**
     * @param connCfg Connection configuration for this remote data center.
     * @return Remote addresses.
     */
    private static Collection<InetSocketAddress> createRemoteAddresses(GridDrSenderHubConnectionConfiguration connCfg) {
        Collection<InetSocketAddress> res = new LinkedHashSet<>();

        for (String addrStr : connCfg.getReceiverHubAddresses()) {
            // A trailing colon is dropped, so "host:" gets the default port 49000.
            if (addrStr.endsWith(":"))
                addrStr = addrStr.substring(0, addrStr.length() - 1);

            InetSocketAddress addr;

            if (addrStr.indexOf(':') >= 0) {
                StringTokenizer st = new StringTokenizer(addrStr, ":");

                String hostname = st.nextToken();
                // A non-numeric port throws NumberFormatException here rather than GridException.
                int port = Integer.parseInt(st.nextToken()); // Ignore optional bind port range.

                addr = new InetSocketAddress(hostname, port);
            }
            else
                addr = new InetSocketAddress(addrStr, 49000);

            res.add(addr);
        }

        return res;
    }

    /**
     * @param connCfg Connection configuration for this remote data center.
     * @return List of data center IDs to ignore messages from.
     */
    private static Collection<Byte> createIgnoreList(GridDrSenderHubConnectionConfiguration connCfg) {
        // The TreeSet keeps the IDs unique and sorted, and always holds this data center's own ID.
        Collection<Byte> res = new TreeSet<>();

        // Add data center's own ID.
        res.add(connCfg.getDataCenterId());

        if (!F.isEmpty(connCfg.getIgnoredDataCenterIds())) {
            for (byte ignoredDataCenter : connCfg.getIgnoredDataCenterIds())
                res.add(ignoredDataCenter);
        }

        return res;
    }

    /**
     * Stop handling remote data center.
     */
    void stop() {
        // A close failure is only logged, so stop always completes.
        if (storeCursor != null) {
            try {
                storeCursor.close();
            }
            catch (Exception e) {
                U.warn(log, "Error closing store cursor: " + e);
            }
        }
    }

    /**
     * Print memory stat related to data replication (for debug purposes).
     */
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR remote data center memory stats [rmtDataCenter=" + this + ']');

        for(GridDrSenderRemoteDataCenterNode node : nodes) {
            node.printMemoryStats();
        }
    }

    /**
     * Look for next messages from sender hub meant for this data center
     * and passes them to next balanced connected replication node.
     *
     * @param selector NIO selector.
     * @throws GridException On failure.
     */
    void refresh(Selector selector) throws GridException {
        // Every node is refreshed first, whatever the data center state, so connecting nodes can
        // still make progress.
        for (GridDrSenderRemoteDataCenterNode node : nodes)
            node.refreshBeforeReplica(selector);

        if (state == DataCenterState.ONLINE) {
            try {
                if (storeCursor == null)
                    storeCursor = store.cursor(dataCenterId);

                // Load from store pending requests while there's space in waiting queue.
                while (queueSem == null || queueSem.tryAcquire()) {
                    GridDrSenderHubStoreEntry storeEntry = storeCursor.next();

                    // A null entry means the cursor has nothing more for now; the permit taken for
                    // it is given back.
                    if (storeEntry == null) {
                        if (queueSem != null)
                            queueSem.release(); // Release unused permit.

                        break;
                    }

                    byte[] reqData = storeEntry.data();

                    // Read next request out of produced batch.
                    int msgSize = U.bytesToInt(reqData, 0) + 4; // Total message size, sizeof(int) for size field.
                    int entryCnt = U.bytesToInt(reqData, msgSize);
                    int reqDataSize = U.bytesToInt(reqData, msgSize + 4); // +4 to avoid multiple offset accounting.
                    GridUuid id = U.bytesToGridUuid(reqData, msgSize + 8); // +8 to avoid multiple offset accounting.

                    waiting.addLast(F.t(id, new GridDrSenderHubRequest(storeEntry, msgSize, entryCnt, reqDataSize)));
                }
            }
            catch (GridException e) {
                // On a store failure the cursor is closed and cleared, so a later refresh opens a
                // new one. The hub is then stopped and the error rethrown.
                if (storeCursor != null) {
                    try {
                        storeCursor.close();
                    }
                    catch (Exception closeErr) {
                        U.warn(log, "Error closing store cursor: " + closeErr);
                    }

                    storeCursor = null;
                }

                U.error(log, "Failed to read data from store, sender hub has stopped accepting requests. " +
                    "Full state transfer is needed.", e);

                sndHub.stopOnError(e);

                throw e;
            }

            // Send all pending requests.
            GridBiTuple<GridUuid, GridDrSenderHubRequest> entry;

            while ((entry = waiting.poll()) != null) {
                GridDrSenderRemoteDataCenterNode node = nextBalancedNode();

                if (node == null) {
                    // The entry goes back at the head, keeping order, so the next refresh resumes
                    // with it.
                    waiting.addFirst(entry);// Return entry back.

                    return;
                }

                node.processOutMessage(entry.get1(), entry.get2());
            }
        }
    }

    /**
     * Reset data center state and free resources.
     */
    private void reset() {
        // Requests dropped here no longer hold a slot. So the semaphore below is drained and
        // refilled to its full size, rather than released per request.
        waiting.clear();

        if (storeCursor != null) {
            try {
                storeCursor.close();
            }
            catch (Exception e) {
                U.warn(log, "Error closing store cursor: " + e);
            }

            storeCursor = null;
        }

        if (queueSem != null) {
            queueSem.drainPermits();
            queueSem.release(cfg.getMaxQueueSize());
        }
    }

    /**
     * Successful response callback.
     *
     * @param id Request id.
     * @param req Request message.
     */
    void onResponse(GridUuid id, GridDrSenderHubRequest req) {
        assert req != null;

        // The store entry is acknowledged only after a successful response. Releasing the permit
        // lets refresh load another entry.
        req.storeEntry().acknowledge();

        if (queueSem != null)
            queueSem.release();
    }

    /**
     * Rejected response callback.
     *
     * @param id Response message id.
     * @param req Request message.
     */
    void onReject(GridUuid id, GridDrSenderHubRequest req) {
        // Return rejected messages back to the waiting queue.
        waiting.add(F.t(id, req));
    }

    /**
     * Node connect handler.
     */
    void onNodeConnect() {
        connNodeCnt++;

        stateLock.lock();

        try {
            if (state != DataCenterState.ONLINE) {
                state = DataCenterState.ONLINE;

                if (log.isInfoEnabled())
                    log.info("Remote data center switched to online mode: " + this);
            }
        }
        finally {
            stateLock.unlock();
        }
    }

    /**
     * Node disconnect handler.
     *
     * @param decrement Whether connected nodes count should be decremented.
     */
    void onNodeDisconnect(boolean decrement) {
        if (decrement)
            connNodeCnt--;

        // With no connected node, the data center goes offline only if every node reports offline.
        // Otherwise a node is still trying, so ONLINE drops to CONNECTING and refresh stops
        // sending.
        if (connNodeCnt == 0 && state != DataCenterState.OFFLINE) {
            boolean offline = true;

            for (GridDrSenderRemoteDataCenterNode node : nodes) {
                if (node.notOffline()) {
                    offline = false;

                    break;
                }
            }

            if (offline) {
                stateLock.lock();

                try {
                    // The state change and reset happen together under the lock.
                    state = DataCenterState.OFFLINE;

                    reset();
                }
                finally {
                    stateLock.unlock();
                }

                U.warn(log, "Replica switched to offline mode: " + this);
            }
            else {
                if (state == DataCenterState.ONLINE) {
                    state = DataCenterState.CONNECTING;

                    if (log.isInfoEnabled())
                        log.info("Remote data center switched to connecting mode: " + this);
                }
            }
        }
    }

    /**
     * Return next balanced connected node or {@code null} if there is no nodes
     * connected and operational.
     *
     * @return Next node to perform operation on or {@code null} if there are no
     *     connected nodes.
     */
    @Nullable GridDrSenderRemoteDataCenterNode nextBalancedNode() {
        // Callers must only use this while ONLINE; refresh checks the state before sending.
        assert state == DataCenterState.ONLINE;

        switch (rcvHubLoadBalancingMode) {
            case DR_ROUND_ROBIN: {
                int size = nodes.size();

                assert size > 0;

                // The search starts after the last used node and stops after one full lap. For
                // example, with 3 nodes and lastNodeIdx 2, it checks 0, 1 and 2, then returns
                // null.
                int stopIdx = lastNodeIdx;

                do {
                    lastNodeIdx = lastNodeIdx < size - 1 ? lastNodeIdx + 1 : 0;

                    GridDrSenderRemoteDataCenterNode node = nodes.get(lastNodeIdx);

                    if (node.operational())
                        return node;
                }
                while (lastNodeIdx != stopIdx);

                break;
            }

            default: {
                assert rcvHubLoadBalancingMode == GridDrReceiverHubLoadBalancingMode.DR_RANDOM;

                // Random mode picks uniformly among operational nodes. The list is created only
                // when one is found.
                List<GridDrSenderRemoteDataCenterNode> nodes0 = null;

                for (GridDrSenderRemoteDataCenterNode node : nodes) {
                    if (node.operational()) {
                        if (nodes0 == null)
                            nodes0 = new ArrayList<>();

                        nodes0.add(node);
                    }
                }

                if (!F.isEmpty(nodes0))
                    return nodes0.get(ThreadLocalRandom8.current().nextInt(nodes0.size()));

                break;
            }
        }

        return null;
    }

    /**
     * @return Data center ID.
     */
    byte id() {
        return dataCenterId;
    }

    /**
     * @return Data center IDs to ignore.
     */
    Collection<Byte> ignoreList() {
        return ignoreList;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrSenderRemoteDataCenter.class, this);
    }

    /**
     * Remote data center state.
     */
    private enum DataCenterState {
        /** Data center is offline. */
        OFFLINE,

        /** Trying to establish connection. */
        CONNECTING,

        /** Data center is online. */
        ONLINE;

        /** */
        private static final DataCenterState[] VALS = values();

        /**
         * Efficiently gets enumerated value from its ordinal.
         *
         * @param ord Ordinal value.
         * @return Enumerated value or {@code null} if ordinal out of range.
         */
        @Nullable public static DataCenterState fromOrdinal(int ord) {
            // An out-of-range ordinal yields null instead of an exception.
            return ord >= 0 && ord < VALS.length ? VALS[ord] : null;
        }
    }
}
