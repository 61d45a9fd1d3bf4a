/*
 * Tracks one remote data center for the DR sender hub. It builds one node per distinct receiver
 * hub address and reads stored batches for this data center through a store cursor into a waiting
 * deque. It then hands each batch to an operational node, chosen by round robin or at random. Each
 * refresh call drives this work. Nodes report back through onNodeConnect and onNodeDisconnect,
 * which move the state among CONNECTING, ONLINE and OFFLINE, and through onResponse and onReject.
 * An optional semaphore caps how many store entries are in flight; going OFFLINE clears the deque,
 * closes the cursor and restores every permit.
 */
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
import org.renvano.grid.kernal.processors.dr.GridDrUtils;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.util.lang.GridTuple4;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.X;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;
import org.jdk8.backport.ConcurrentLinkedDeque8;
import org.jdk8.backport.ThreadLocalRandom8;
import org.jetbrains.annotations.Nullable;

/**
 * Per-remote data center context.
 */
public class GridDrSenderRemoteDataCenter<K, V> {
    /** */
    private final GridLogger log;

    /** Configuration. */
    @GridToStringExclude
    private final GridDrSenderHubConfiguration cfg;

    /** Remote data center ID. */
    private final byte dataCenterId;

    /** Ignore list. */
    private final Collection<Byte> ignoreList;

    /** Await acknowledge flag. */
    private final boolean awaitAck;

    /** Load balancing mode. */
    private final GridDrReceiverHubLoadBalancingMode rcvHubLoadBalancingMode;

    /** Nodes. */
    private final List<GridDrSenderRemoteDataCenterNode<K, V>> nodes;

    /** */
    @GridToStringExclude
    private int lastNodeIdx;

    /** */
    private final ConcurrentLinkedDeque8<GridBiTuple<GridUuid, GridDrSenderHubRequest>> waiting = new ConcurrentLinkedDeque8<>();

    /** State lock. */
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
     * Create remote replica.
     *
     * @param proc DR processor.
     * @param connCfg Connection configuration.
     * @throws GridException In case of any exception.
     */
    GridDrSenderRemoteDataCenter(GridEntDrProcessor<K, V> proc, GridDrSenderHubConnectionConfiguration connCfg)
        throws GridException {
        assert proc != null;
        assert connCfg != null;

        log = proc.context().log(GridDrSenderRemoteDataCenter.class);

        cfg = proc.context().config().getDrSenderHubConfiguration();

        assert cfg != null;

        // With a max queue size of zero or less there is no semaphore, and refresh then reads the
        // store without any limit.
        queueSem = cfg.getMaxQueueSize() > 0 ? new Semaphore(cfg.getMaxQueueSize()) : null;

        dataCenterId = connCfg.getDataCenterId();

        // The ignore list always holds this data center's own ID as well as the configured ignored
        // IDs.
        ignoreList = createIgnoreList(connCfg);

        awaitAck = connCfg.isAwaitAcknowledge();

        rcvHubLoadBalancingMode = connCfg.getReceiverHubLoadBalancingMode();

        InetAddress locAddr = createLocalAddress(proc.context(), connCfg);
        // Addresses come back de-duplicated in configuration order, so each node appears once and
        // the list order is the order round robin walks.
        Collection<InetSocketAddress> rmtAddrs = createRemoteAddresses(connCfg);

        List<GridDrSenderRemoteDataCenterNode<K, V>> nodes0 = new ArrayList<>(rmtAddrs.size());

        // Each node gets this object so that it can call back onNodeConnect, onNodeDisconnect,
        // onResponse and onReject.
        for (InetSocketAddress addr : rmtAddrs)
            nodes0.add(new GridDrSenderRemoteDataCenterNode<>(proc, this, locAddr, addr));

        nodes = Collections.unmodifiableList(nodes0);

        sndHub = proc.senderHub();

        store = sndHub.store();
    }

    /**
     * Create local address.
     *
     * @param connCfg Connection configuration.
     * @return Local address.
     * @throws GridException In case of any configuration exception.
     */
    private static InetAddress createLocalAddress(GridKernalContext ctx,
        GridDrSenderHubConnectionConfiguration connCfg) throws GridException {
        // The outbound host from the connection configuration comes first, then the kernal's local
        // host, and U.getLocalHost() is used only when both are null.
        String locHostStr = connCfg.getLocalOutboundHost();

        if (locHostStr == null)
            locHostStr = ctx.config().getLocalHost();

        try {
            InetAddress res = locHostStr != null ? InetAddress.getByName(locHostStr) : U.getLocalHost();

            return res;
        }
        catch (IOException e) {
            throw new GridException("DR sender hub configuration parameter 'localHost' cannot be resolved to " +
                "local address: " + locHostStr, e);
        }
    }

    /**
     * Create addresses for the given remote receiver hub.
     *
     * @param connCfg Connection configuration.
     * @return Remote addresses.
     */
    private static Collection<InetSocketAddress> createRemoteAddresses(GridDrSenderHubConnectionConfiguration connCfg) {
        Collection<InetSocketAddress> res = new LinkedHashSet<>();

        // Example parses: "h" and "h:" both give port 49000, and "h:5000" gives port 5000. Only
        // the first two tokens are read, and a port that is not numeric makes Integer.parseInt
        // throw.
        for (String addrStr : connCfg.getReceiverHubAddresses()) {
            // Strip a trailing colon that has no port after it.
            if (addrStr.endsWith(":"))
                addrStr = addrStr.substring(0, addrStr.length() - 1);

            InetSocketAddress addr;

            if (addrStr.indexOf(':') >= 0) {
                StringTokenizer st = new StringTokenizer(addrStr, ":");

                String hostname = st.nextToken();
                int port = Integer.parseInt(st.nextToken());

                addr = new InetSocketAddress(hostname, port);
            }
            else
                // Default port.
                addr = new InetSocketAddress(addrStr, 49000);

            // Because the set is a LinkedHashSet, equal socket addresses such as "h" and "h:49000"
            // collapse into one entry and keep their first position.
            res.add(addr);
        }

        return res;
    }

    /**
     * Create ignore list.
     *
     * @param connCfg Connection configuration.
     * @return Ignore list.
     */
    private static Collection<Byte> createIgnoreList(GridDrSenderHubConnectionConfiguration connCfg) {
        // The TreeSet keeps the IDs unique and sorted, so a duplicate of the own ID in the ignored
        // IDs is kept only once.
        Collection<Byte> res = new TreeSet<>();

        res.add(connCfg.getDataCenterId());

        if (!F.isEmpty(connCfg.getIgnoredDataCenterIds()))
            for (byte ignoredDataCenter : connCfg.getIgnoredDataCenterIds())
                res.add(ignoredDataCenter);

        return res;
    }

    /**
     * Stop closing resources.
     */
    void stop() {
        // Only the cursor is closed here; the waiting deque and the semaphore permits are left as
        // they are.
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
     * Prints memory statistics.
     */
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR remote data center memory stats [rmtDataCenter=" + this + ']');

        for (GridDrSenderRemoteDataCenterNode node : nodes)
            node.printMemoryStats();
    }

    /**
     * Refresh data center.
     *
     * @param selector Selector.
     * @throws GridException If failed.
     */
    void refresh(Selector selector) throws GridException {
        // Nodes are refreshed first so that connection callbacks can update the state before it is
        // checked below.
        for (GridDrSenderRemoteDataCenterNode node : nodes)
            node.refreshBeforeReplica(selector);

        // Store entries are read and dispatched only while ONLINE; in CONNECTING or OFFLINE only
        // the nodes are refreshed.
        if (state == DataCenterState.ONLINE) {
            try {
                // The cursor is opened lazily, and again after reset or a read failure has set it
                // to null.
                if (storeCursor == null)
                    storeCursor = store.cursor(dataCenterId);

                // Read entries from store.
                while (queueSem == null || queueSem.tryAcquire()) {
                    GridDrSenderHubStoreEntry storeEntry = storeCursor.next();

                    if (storeEntry == null) {
                        // No entry used the permit just taken, so it is given back before leaving
                        // the loop.
                        if (queueSem != null)
                            queueSem.release();

                        break;
                    }

                    // The batch header parsed from the entry bytes supplies the request ID, a
                    // string and two integers, and all of them go into the request.
                    GridTuple4<GridUuid, String, Integer, Integer> hdr = GridDrUtils.batchRequestHeader(storeEntry.data());

                    assert hdr.get3() != null;
                    assert hdr.get4() != null;

                    waiting.addLast(F.<GridUuid, GridDrSenderHubRequest>t(hdr.get1(),
                        new GridDrSenderHubRequest(hdr.get1(), storeEntry, hdr.get2(), hdr.get3(), hdr.get4())));
                }
            }
            catch (GridException e) {
                // On a read failure the cursor is dropped so that a later refresh would reopen it.
                // The hub is then stopped and the error is rethrown to the caller.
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

            // Process waiting entries.
            GridBiTuple<GridUuid, GridDrSenderHubRequest> entry;

            // Waiting entries, both new ones and rejected ones, are dispatched in deque order, one
            // balanced node per entry.
            while ((entry = waiting.poll()) != null) {
                GridDrSenderRemoteDataCenterNode node = nextBalancedNode();

                // When no node is operational, the entry goes back to the head so order is kept,
                // and dispatch resumes on the next refresh.
                if (node == null) {
                    waiting.addFirst(entry);

                    return;
                }

                node.processOutMessage(entry.get1(), entry.get2());
            }
        }
    }

    /**
     * Reset state.
     */
    private void reset() {
        // Called only from onNodeDisconnect while it holds stateLock.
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

        // Draining and then releasing the max size restores the full count however many permits
        // were outstanding. Example: max 100 with 40 available drains to 0, then becomes 100.
        if (queueSem != null) {
            queueSem.drainPermits();
            queueSem.release(cfg.getMaxQueueSize());
        }
    }

    /**
     * Handle response.
     *
     * @param id Request ID.
     * @param req Request.
     */
    void onResponse(GridUuid id, GridDrSenderHubRequest req) {
        assert req != null;

        // The store entry is acknowledged before its permit is freed, which lets the next refresh
        // read one more entry.
        req.storeEntry().acknowledge();

        if (queueSem != null)
            queueSem.release();
    }

    /**
     * Handle reject.
     *
     * @param id Request ID.
     * @param req Request.
     */
    void onReject(GridUuid id, GridDrSenderHubRequest req) {
        // A rejected request is queued again at the tail and keeps its permit, because it is still
        // unacknowledged.
        waiting.add(F.<GridUuid, GridDrSenderHubRequest>t(id, req));
    }

    /**
     * Callback invoked when node connects successfully.
     */
    void onNodeConnect() {
        // connNodeCnt is changed outside stateLock; only the state transition is guarded.
        connNodeCnt++;

        stateLock.lock();

        try {
            // Logs only on an actual transition, so repeated connects after the first are silent.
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
     * Callback invoked when node disconnects.
     */
    void onNodeDisconnect(boolean decrement) {
        // The count drops only when the caller passes true; otherwise the call only re-evaluates
        // the state.
        if (decrement)
            connNodeCnt--;

        // The state changes only once no node counts as connected.
        if (connNodeCnt == 0 && state != DataCenterState.OFFLINE) {
            boolean offline = true;

            // If any node still reports notOffline, the data center drops to CONNECTING rather
            // than OFFLINE, and the queue and cursor are kept.
            for (GridDrSenderRemoteDataCenterNode node : nodes) {
                if (node.notOffline()) {
                    offline = false;

                    break;
                }
            }

            if (offline) {
                stateLock.lock();

                try {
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
     * Get next node.
     *
     * @return Next node to be used for load balancing.
     */
    @Nullable GridDrSenderRemoteDataCenterNode nextBalancedNode() {
        // Callers must check for ONLINE first, as refresh does.
        assert state == DataCenterState.ONLINE;

        switch (rcvHubLoadBalancingMode) {
            case DR_ROUND_ROBIN:{
                int size = nodes.size();

                assert size > 0;

                // Round robin starts just past the last used index and wraps, giving up after one
                // full circle. Example: 3 nodes with lastNodeIdx 1 try 2, 0, then 1; if none is
                // operational, null is returned and the index is back at 1.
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

            default:{
                assert rcvHubLoadBalancingMode == GridDrReceiverHubLoadBalancingMode.DR_RANDOM;

                // Random mode collects the operational nodes and picks one uniformly; the list is
                // created only when at least one node qualifies.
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

        // Null means no node is operational, and refresh then puts the entry back.
        return null;
    }

    /**
     * @return Remote data center ID.
     */
    byte id() {
        return dataCenterId;
    }

    /**
     * @return Ignore list.
     */
    Collection<Byte> ignoreList() {
        return ignoreList;
    }

    /**
     * @return Await acknowledge flag.
     */
    boolean awaitAcknowledge() {
        return awaitAck;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrSenderRemoteDataCenter.class, this);
    }

    /**
     * State.
     */
    private enum DataCenterState {
        /** Offline. */
        OFFLINE,

        /** Connecting. */
        CONNECTING,

        /** Online. */
        ONLINE;

        /** */
        private static final DataCenterState[] VALS = values();

        /**
         * @param ord State ordinal.
         * @return State.
         */
        @Nullable public static DataCenterState fromOrdinal(int ord) {
            // Ordinals outside the three constants, such as -1 or 3, give null instead of
            // throwing.
            return ord >= 0 && ord < VALS.length ? VALS[ord] : null;
        }
    }
}
