package org.renvano.grid.kernal.processors.dr;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.renvano.grid.GridException;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.dr.GridDrLoadBalancingPolicy;
import org.renvano.grid.dr.GridDrSendHubConfiguration;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.dr.store.GridDrStore;
import org.renvano.grid.kernal.processors.dr.store.GridDrStoreCursor;
import org.renvano.grid.kernal.processors.dr.store.GridDrStoreEntry;
import org.renvano.grid.lang.GridTuple2;
import org.renvano.grid.lang.utils.GridConcurrentLinkedDeque;
import org.renvano.grid.lang.utils.GridThreadLocalRandom;
import org.renvano.grid.lang.utils.GridUuid;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.X;
import org.renvano.grid.typedef.internal.LT;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.jetbrains.annotations.Nullable;

/**
 * Group of duplicate receive hubs for a single data center.
 */
public class GridDrSendHubReplica {
    /** Data center replica state. Replica is offline: no nodes are connected or connecting. */
    static final int REPLICA_OFFLINE = 0;

    /** Data center replica state. Replica is connecting: no nodes are connected yet, but some are not offline. */
    static final int REPLICA_CONNECTING = 1;

    /** Data center replica state. Replica is online: at least one node is connected. */
    static final int REPLICA_ONLINE = 2;

    /** Grid logger. */
    private final GridLogger log;

    /** DR configuration. */
    private final GridDrSendHubConfiguration cfg;

    /** Data center ID. */
    private final byte dataCenterId;

    /** Ignore list. */
    private final Collection<Byte> ignoreList;

    /** Receive hub load balancing policy. */
    private final GridDrLoadBalancingPolicy rcvHubLoadBalancingPlc;

    /** Nodes managed by this replica. */
    private final List<GridDrSendHubReplicaNode> nodes;

    /** Last used node index (for round-robin balancing). */
    @GridToStringExclude
    private int lastNodeIdx;

    /** Waiting queue. */
    private final GridConcurrentLinkedDeque<GridTuple2<GridUuid, GridDrSendHubRequest>> waiting = new GridConcurrentLinkedDeque<>();

    /** State locker. */
    private final Lock stateLock = new ReentrantLock();

    /** Current state. */
    private volatile int state = REPLICA_CONNECTING;

    /** Number of connected nodes. */
    private int connNodeCnt;

    /** Desired queue size. */
    @GridToStringExclude
    private final Semaphore queueSem;

    /** Persistent store. */
    private final GridDrStore store;

    /** Cursor from persistent store. */
    private volatile GridDrStoreCursor storeCursor;

    /**
     * Constructor.
     *
     * @param ctx Kernal context.
     * @param dataCenterId Data center ID.
     * @param ignoreList Ignore list.
     * @param rcvHubLoadBalancingPlc Balancing policy.
     * @param locHost Local inbound host.
     * @param addrs Addresses.
     * @param store Persistent store (optional).
     * @throws GridException If failed.
     */
    GridDrSendHubReplica(GridKernalContext ctx, byte dataCenterId, @Nullable byte[] ignoreList,
        GridDrLoadBalancingPolicy rcvHubLoadBalancingPlc, InetAddress locHost, Collection<InetSocketAddress> addrs,
        GridDrStore store) throws GridException {
        assert ctx != null;
        assert addrs != null && !addrs.isEmpty();

        log = ctx.log(GridDrSendHubReplica.class);

        cfg = ctx.config().getReplicationSendHubConfiguration();

        // One permit per message that is queued or in flight, given back when the hub answers. A
        // max queue size of zero or less leaves this null, so there is no bound.
        this.queueSem = cfg.getMaxQueueSize() > 0 ? new Semaphore(cfg.getMaxQueueSize()) : null;

        this.dataCenterId = dataCenterId;

        // A TreeSet drops duplicate IDs. The replica's own data center is always in the set, and a
        // null or empty ignoreList leaves only that ID.
        this.ignoreList = new TreeSet<>();

        this.ignoreList.add(dataCenterId);

        if (!F.isEmpty(ignoreList))
            for (byte ignoredDataCenter : ignoreList)
                this.ignoreList.add(ignoredDataCenter);

        this.rcvHubLoadBalancingPlc = rcvHubLoadBalancingPlc;

        List<GridDrSendHubReplicaNode> nodes0 = new ArrayList<>(addrs.size());

        for (InetSocketAddress addr : addrs)
            nodes0.add(new GridDrSendHubReplicaNode(ctx, this, locHost, addr));

        // The node list is fixed once built, so the round-robin index in nextBalancedNode always
        // stays in range.
        nodes = Collections.unmodifiableList(nodes0);

        this.store = store;
    }

    /**
     * Start routine.
     */
    void start() {
        // No-op.
    }

    /**
     * Stop routine.
     */
    void stop() {
        // Only the cursor is released here. Queued messages and permits stay as they are.
        if (storeCursor != null)
            try {
                storeCursor.close();
            }
            catch (Exception e) {
                U.warn(log, "Error closing store cursor: " + e);
            }
    }

    /**
     * Print memory stats.
     */
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR replica memory stats [replica=" + this + ']');

        for (GridDrSendHubReplicaNode node : nodes)
            node.printMemoryStats();
    }

    /**
     * Perform all deferred selector actions on replica's sockets.
     *
     * @param selector Selector.
     */
    void refresh(Selector selector) {
        // Nodes refresh first, so their connected and operational flags are current before
        // messages are handed to them.
        for (GridDrSendHubReplicaNode node : nodes)
            node.refreshBeforeReplica(selector);

        // Messages are only dispatched while online. In connecting state they stay queued for a
        // later refresh.
        if (state == REPLICA_ONLINE) {
            // Drain store data if possible.
            if (store != null) {
                try {
                    // The cursor is opened lazily and reused across refresh calls. When reset or a
                    // store error sets it to null, the next refresh while online opens a new one.
                    if (storeCursor == null)
                        storeCursor = store.cursor(dataCenterId);

                    // Each store entry takes one permit, so entries read from the store never
                    // exceed the max queue size. The permit comes back in onResponse. Without a
                    // semaphore there is no bound, and the cursor is read until it is exhausted.
                    while (queueSem == null || queueSem.tryAcquire()) {
                        GridDrStoreEntry storeEntry;

                        try {
                            storeEntry = storeCursor.next();
                        }
                        catch (GridException e) {
                            // The permit taken for the entry that failed to read goes back.
                            if (queueSem != null)
                                queueSem.release();

                            throw e;
                        }

                        if (storeEntry == null) {
                            // The cursor is exhausted, so the permit taken for this missing entry
                            // goes back. Reading resumes on a later refresh.
                            if (queueSem != null)
                                queueSem.release();

                            break;
                        }

                        waiting.addLast(F.t(storeEntry.id(), new GridDrSendHubRequest(storeEntry)));
                    }
                }
                catch (GridException ignore) {
                    // On a store failure the cursor is dropped so the next refresh reopens it.
                    // Entries already moved to the waiting queue are still sent.
                    if (storeCursor != null) {
                        try {
                            storeCursor.close();
                        }
                        catch (Exception e) {
                            U.warn(log, "Error closing store cursor: " + e);
                        }

                        storeCursor = null;
                    }
                }
            }

            GridTuple2<GridUuid, GridDrSendHubRequest> entry;

            while ((entry = waiting.poll()) != null) {
                GridDrSendHubReplicaNode node = nextBalancedNode();

                if (node != null)
                    node.processOutMessage(entry.get1(), entry.get2());
                else {
                    // No node is operational. The entry goes back at the head so FIFO order holds,
                    // and it is retried on the next refresh.
                    waiting.addFirst(entry);

                    return;
                }
            }
        }
    }

    /**
     * Reset replica state.
     */
    private void reset() {
        // Queued messages are dropped and never answered, so their permits are restored below
        // rather than released one by one.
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
            // Draining and then releasing the max resets the count to exactly the max, whatever is
            // held. With max 100 and 30 held, 70 are drained, then 100 are released, leaving 100
            // free.
            queueSem.drainPermits();
            queueSem.release(cfg.getMaxQueueSize());
        }
    }

    /**
     * Handle response.
     *
     * @param id ID.
     * @param req Real request.
     */
    void onResponse(GridUuid id, GridDrSendHubRequest req) {
        assert req != null;

        if (store != null) {
            if (req != null) {
                // In store mode the entry is acknowledged before its permit is freed.
                req.storeEntry().acknowledge();

                if (queueSem != null)
                    queueSem.release();
            }
        }
        else {
            if (queueSem != null)
                queueSem.release();
        }
    }

    /**
     * Handle reject.
     *
     * @param id ID.
     * @param req Real request.
     */
    void onReject(GridUuid id, GridDrSendHubRequest req) {
        // A rejected message goes to the tail behind those already waiting, and keeps its permit
        // until it gets a response.
        waiting.add(F.t(id, req));
    }

    /**
     * Handle connection establishment event.
     */
    void onNodeConnect() {
        connNodeCnt++;

        stateLock.lock();

        try {
            // Taken under stateLock so the switch to online cannot interleave with the offline
            // switch and reset in onNodeDisconnect.
            if (state != REPLICA_ONLINE) {
                state = REPLICA_ONLINE;

                if (log.isDebugEnabled())
                    log.info("Replica switched to online mode: " + this);
            }
        }
        finally {
            stateLock.unlock();
        }
    }

    /**
     * Handle connection drop event.
     *
     * @param decrement Whether to decrement counter.
     */
    void onNodeDisconnect(boolean decrement) {
        // With decrement false, the calling node was not counted in connNodeCnt.
        if (decrement)
            connNodeCnt--;

        if (connNodeCnt == 0 && state != REPLICA_OFFLINE) {
            boolean offline = true;

            for (GridDrSendHubReplicaNode node : nodes) {
                // A node that is still not offline, such as one still connecting, keeps the
                // replica in connecting state instead of offline.
                if (node.notOffline()) {
                    offline = false;

                    break;
                }
            }

            if (offline) {
                // Clean-up waiting queue, if no nodes are currently online.
                stateLock.lock();

                try {
                    // State and reset change under one lock, so the re-check in offer sees either
                    // both or neither.
                    state = REPLICA_OFFLINE;

                    reset();
                }
                finally {
                    stateLock.unlock();
                }

                U.warn(log, "Replica switched to offline mode: " + this);
            }
            else {
                // Set connecting state, if replica is not offline yet.
                if (state == REPLICA_ONLINE) {
                    // Only online moves to connecting. A replica already connecting stays so.
                    state = REPLICA_CONNECTING;

                    log.info("Replica switched to connecting mode: " + this);
                }
            }
        }
    }

    /**
     * Offer new message to replica.
     *
     * @param uuid Message UUID.
     * @param msg Message to offer.
     * @param selector Selector if offer is performed from selector thread.
     * @throws GridInterruptedException If operation is interrupted.
     */
    void offer(GridUuid uuid, byte[] msg, Selector selector) throws GridInterruptedException {
        // Offers only happen without a store. In store mode the queue is filled from the cursor in
        // refresh.
        assert store == null;
        assert uuid != null;
        assert msg != null;

        switch (state) {
            case REPLICA_OFFLINE:
                // A message offered while offline is dropped, and no permit is taken.
                if (log.isDebugEnabled())
                    LT.warn(log, null, "Offered a message to offline replica, will be ignored [msgUuid=" +
                        uuid + ", replica=" + this + ']');

                break;

            case REPLICA_CONNECTING:
            case REPLICA_ONLINE:
                if (queueSem != null) {
                    // Blocks until a permit frees, which gives back-pressure on callers. An
                    // interrupt surfaces as GridInterruptedException.
                    U.acquire(queueSem);
                }

                putMessageToReplicaQueue(uuid, new GridDrSendHubRequest(msg), selector);

                if (log.isDebugEnabled())
                    log.debug("Offered a message to replica [msgUuid=" + uuid + ", replica=" + this + ']');

                // Replica may have gone offline concurrently, so clean up again.
                if (state == REPLICA_OFFLINE) {
                    stateLock.lock();

                    try {
                        // Checked again under the lock. Reset drops the message just queued and
                        // restores all permits.
                        if (state == REPLICA_OFFLINE)
                            reset();
                    }
                    finally {
                        stateLock.unlock();
                    }
                }

                break;
        }
    }

    /**
     * Put message to replica queue.
     *
     * @param uuid Message UUID.
     * @param req Request.
     * @param selector Selector.
     */
    private void putMessageToReplicaQueue(GridUuid uuid, GridDrSendHubRequest req, @Nullable Selector selector) {
        // Add to waiting queue.
        waiting.add(F.t(uuid, req));

        // Wakes a selector blocked in select so the new message is dispatched on its next refresh.
        if (selector != null)
            selector.wakeup();
    }

    /**
     * Get next node.
     *
     * @return Node or {@code null} if there are no nodes available for balancing.
     */
    @Nullable GridDrSendHubReplicaNode nextBalancedNode() {
        assert state == REPLICA_ONLINE;

        switch (rcvHubLoadBalancingPlc) {
            case DR_ROUND_ROBIN: {
                int size = nodes.size();

                assert size > 0;

                // The scan starts after the last used node and covers at most one full cycle. With
                // 3 nodes and lastNodeIdx 2, it tries 0, 1, 2. If none is operational, it ends
                // back at 2 and returns null.
                int stopIdx = lastNodeIdx;

                do {
                    lastNodeIdx = lastNodeIdx < size - 1 ? lastNodeIdx + 1 : 0;

                    GridDrSendHubReplicaNode node = nodes.get(lastNodeIdx);

                    if (node.operational())
                        return node;
                }
                while (lastNodeIdx != stopIdx);

                break;
            }

            default: {
                assert rcvHubLoadBalancingPlc == GridDrLoadBalancingPolicy.DR_RANDOM;

                // Picks uniformly among operational nodes. The list is only allocated once one is
                // found.
                List<GridDrSendHubReplicaNode> nodes0 = null;

                for (GridDrSendHubReplicaNode node : nodes) {
                    if (node.operational()) {
                        if (nodes0 == null)
                            nodes0 = new ArrayList<>();

                        nodes0.add(node);
                    }
                }

                if (!F.isEmpty(nodes0))
                    return nodes0.get(GridThreadLocalRandom.current().nextInt(nodes0.size()));
            }
        }

        // Reached only when no node is operational.
        return null;
    }

    /**
     * @return Data center ID.
     */
    byte dataCenterId() {
        return dataCenterId;
    }

    /**
     * @return Ignore list.
     */
    Collection<Byte> ignoreList() {
        return ignoreList;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrSendHubReplica.class, this);
    }
}
