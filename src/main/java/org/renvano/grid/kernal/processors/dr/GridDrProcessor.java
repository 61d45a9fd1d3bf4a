/*
 * Starts the disaster-recovery receive and send hubs when the node configuration defines them,
 * after checking the data center ID and each hub's settings. It also routes internal replication
 * traffic over the node's messaging layer. Requests on the shared send topic go to a registered
 * send hub, and responses on a per-cache receive topic go to that cache's handler. Outgoing
 * requests and responses are sent under a busy lock. At kernal start, the local send hub settings
 * are compared with those of every remote node. At kernal stop, the lock is blocked first so no
 * new messages leave, and then the listeners and hubs are shut down.
 */
package org.renvano.grid.kernal.processors.dr;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.UUID;

import org.renvano.grid.GridException;
import org.renvano.grid.GridMessageListener;
import org.renvano.grid.GridNode;
import org.renvano.grid.dr.GridDrReceiveHubConfiguration;
import org.renvano.grid.dr.GridDrSendHubConfiguration;
import org.renvano.grid.dr.GridDrSendRemoteConfiguration;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.communication.GridIoPolicy;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.renvano.grid.kernal.processors.cache.dr.GridCacheDrHandler;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequest;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequestEntry;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalResponse;
import org.renvano.grid.lang.utils.GridConcurrentHashSet;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.X;
import org.renvano.grid.typedef.internal.CU;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridBusyLock;
import org.jetbrains.annotations.Nullable;

/**
 * Replication processor. Acts as an intermediary between replication hubs, replication handlers attached
 * to cache command processors and network layer.
 */
public class GridDrProcessor<K, V> extends GridProcessorAdapter {
    /** Busy lock. */
    private final GridBusyLock busyLock = new GridBusyLock();

    /** Collection of registered caches. */
    private final Collection<String> registeredCaches = new GridConcurrentHashSet<>();

    /** Replication receive hub. */
    private GridDrReceiveHub<K, V> rcvHub;

    /** Replication send hub. */
    private GridDrSendHub<K, V> sndHub;

    /**
     * @param ctx Context.
     */
    public GridDrProcessor(GridKernalContext ctx) {
        super(ctx);
    }

    /** {@inheritDoc} */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override public void start() throws GridException {
        byte dataCenterId = ctx.config().getDataCenterId();

        // An ID of zero is allowed only while neither hub is configured; both hub branches below
        // reject it.
        assert dataCenterId >= 0;

        // Initialize and validate receive hub.
        if (ctx.config().getReplicationReceiveHubConfiguration() != null) {
            // Validation runs before the hub is built, so an invalid configuration throws without
            // any hub being created or started.
            if (dataCenterId == 0)
                throw new GridException("Data center ID should be positive if receive hub is configured " +
                    "[dataCenterId=" + dataCenterId + "]");

            validateReceiveHubConfig(ctx.config().getReplicationReceiveHubConfiguration());

            rcvHub = new GridDrReceiveHub<>(ctx);

            rcvHub.start();
        }

        // Initialize and validate send hub configuration.
        if (ctx.config().getReplicationSendHubConfiguration() != null) {
            // The send hub is handled after the receive hub, so a send hub configuration error
            // surfaces only after the receive hub has already started.
            if (dataCenterId == 0)
                throw new GridException("Data center ID should be positive if send hub is configured " +
                    "[dataCenterId=" + dataCenterId + "]");

            validateSendHubConfig(ctx.config().getReplicationSendHubConfiguration());

            sndHub = new GridDrSendHub<>(ctx);

            sndHub.start();
        }

        if (log.isDebugEnabled())
            log.debug("Started replication processor.");
    }

    /** {@inheritDoc} */
    @Override public void onKernalStart() throws GridException {
        // Only a node with its own send hub compares settings; checkSendHub throws on the first
        // mismatching remote node, which fails kernal start.
        if (ctx.config().getReplicationSendHubConfiguration() != null) {
            for (GridNode node : ctx.discovery().remoteNodes())
                checkSendHub(node);
        }
    }

    /** {@inheritDoc} */
    @Override public void onKernalStop(boolean cancel, boolean wait) {
        // Blocking first makes any later sendReplicationRequest or sendReplicationResponse call
        // skip its send while the listeners and hubs are torn down.
        busyLock.block();

        ctx.io().removeMessageListener(CU.replicationTopicSend());

        for (String cache : registeredCaches)
            ctx.io().removeMessageListener(CU.replicationTopicReceive(cache));

        // Checking the instance as well as the configuration skips a hub whose creation never
        // happened, for example when start threw on validation.
        if (ctx.config().getReplicationReceiveHubConfiguration() != null && rcvHub != null)
            rcvHub.stop(cancel, wait);

        if (ctx.config().getReplicationSendHubConfiguration() != null && sndHub != null)
            sndHub.stop(cancel, wait);

        if (log.isDebugEnabled())
            log.debug("Stopped replication processor.");
    }

    /**
     * Register send hub to listen for replication requests.
     *
     * @param sndHub Send hub to listen for replication requests.
     */
    @SuppressWarnings("unchecked")
    public void registerSendHub(final GridDrSendHub sndHub) {
        // A single listener on the shared send topic receives requests for every cache, and each
        // request names its cache in cacheName.
        ctx.io().addMessageListener(CU.replicationTopicSend(), new GridMessageListener() {
            @Override public void onMessage(UUID nodeId, Object msg) {
                if (msg instanceof GridDrInternalRequest) {
                    if (log.isDebugEnabled())
                        log.debug("Received internal replication request message [sourceNodeId=" + nodeId +
                            ", msg=" + msg + ']');

                    GridDrInternalRequest msg0 = (GridDrInternalRequest)msg;

                    // The request is unpacked field by field, so the send hub never sees the
                    // message object itself.
                    sndHub.onReplicationRequest(nodeId, msg0.id(), msg0.cacheName(), msg0.dataCenterIds(),
                        msg0.entries(), msg0.entryCount());
                }
                else
                    assert false : "Unexpected message type.";
            }
        });
    }

    /**
     * Register replication handler for specified cache.
     *
     * @param cacheName Cache name.
     * @param hnd Replication handler.
     */
    @SuppressWarnings("unchecked")
    public void registerHandler(String cacheName, final GridCacheDrHandler hnd) {
        // The listener topic below is built from the raw name, while the set keeps the masked
        // form.
        registeredCaches.add(CU.mask(cacheName));

        // Each cache gets its own receive topic, so a response reaches only the handler of the
        // cache named by sendReplicationResponse.
        ctx.io().addMessageListener(CU.replicationTopicReceive(cacheName), new GridMessageListener() {
            @Override public void onMessage(UUID nodeId, Object msg) {
                if (msg instanceof GridDrInternalResponse) {
                    if (log.isDebugEnabled())
                        log.debug("Received internal replication response message [sourceNodeId=" + nodeId +
                            ", msg=" + msg + ']');

                    GridDrInternalResponse msg0 = (GridDrInternalResponse)msg;

                    // The response id is the sequence given to sendReplicationResponse, which lets
                    // the handler match the response to its batch; the sender node ID and error
                    // pass through unchanged.
                    hnd.onReplicationResponse(msg0.id(), nodeId, msg0.error());
                }
                else
                    assert false : "Unexpected message type.";
            }
        });
    }

    /**
     * Send replication request.
     *
     * @param nodeId Node ID.
     * @param id Request ID.
     * @param cacheName Cache name.
     * @param dataCenterIds Data center IDs.
     * @param entries Entries.
     * @param entryCnt Entry count.
     * @throws GridException If request could not be sent.
     */
    public void sendReplicationRequest(UUID nodeId, long id, String cacheName,
        @Nullable Collection<Byte> dataCenterIds, Collection<GridDrInternalRequestEntry> entries, int entryCnt)
        throws GridException {
        // If the lock is already blocked, the method returns without sending or throwing, so
        // callers cannot tell a skipped request from a sent one.
        if (busyLock.enterBusy()) {
            try {
                GridDrInternalRequest msg = new GridDrInternalRequest(id, cacheName, dataCenterIds, entries, entryCnt);

                // A send failure propagates to the caller as GridException, and the finally block
                // still releases the lock.
                ctx.io().send(nodeId, CU.replicationTopicSend(), msg, GridIoPolicy.PUBLIC_POOL);
            }
            finally {
                busyLock.leaveBusy();
            }
        }
    }

    /**
     * Send replication response.
     *
     * @param nodeId Node ID.
     * @param cacheName Cache name.
     * @param seq Batch sequence.
     * @param err Error.
     */
    public void sendReplicationResponse(UUID nodeId, String cacheName, long seq, @Nullable Throwable err) {
        if (busyLock.enterBusy()) {
            try {
                // The batch sequence becomes the response id that the receiving listener passes to
                // onReplicationResponse.
                GridDrInternalResponse msg = new GridDrInternalResponse(seq, err);

                ctx.io().send(nodeId, CU.replicationTopicReceive(cacheName), msg, GridIoPolicy.PUBLIC_POOL);
            }
            catch (GridException e) {
                // Unlike request sending, a failed response send is only logged, so the caller
                // never sees the error.
                U.error(log, "Failed to send replication response message to the node: " + nodeId, e);
            }
            finally {
                busyLock.leaveBusy();
            }
        }
    }

    /**
     * Validate replication receive hub configuration.
     *
     * @param cfg Replication receive hub configuration.
     * @throws GridException If configuration is invalid.
     */
    private void validateReceiveHubConfig(GridDrReceiveHubConfiguration cfg) throws GridException {
        // Validate local interface address (optional).
        if (cfg.getLocalInboundHost() != null) {
            try {
                // The host is resolved only to prove it exists; the resolved address is discarded.
                InetAddress.getByName(cfg.getLocalInboundHost());
            }
            catch (UnknownHostException ignore) {
                throw new GridException("Configuration parameter 'localHost' cannot be resolved " +
                    "to local address.");
            }
        }

        // Each rule goes to assertParameter together with its condition text, and the port range
        // matches the 16-bit TCP port space.
        assertParameter(cfg.getLocalInboundPort() >= 0 && cfg.getLocalInboundPort() <= 65535,
            "localPort >= 0 && localPort <= 65535");

        assertParameter(cfg.getWriteTimeout() >= 0, "writeTimeout >= 0");
        assertParameter(cfg.getIdleTimeout() >= 0, "idleTimeout >= 0");
        assertParameter(cfg.getSelectorCount() > 0, "selectorCount > 0");
        assertParameter(cfg.getWorkerThreads() > 0, "workerThreads > 0");
        assertParameter(cfg.getMessageQueueLimit() >= 0, "messageQueueLimit >= 0");
        assertParameter(cfg.getFlushFrequency() > 0, "keyValueFlushFrequency > 0");
    }

    /**
     * Validate replication send hub configuration.
     *
     * @param cfg Replication send hub configuration.
     * @throws GridException If configuration is invalid.
     */
    private void validateSendHubConfig(GridDrSendHubConfiguration cfg) throws GridException {
        // The cache names are checked for null before their length is read on the next line.
        assertParameter(cfg.getCacheNames() != null, "cacheNames cannot be null");
        assertParameter(cfg.getCacheNames().length > 0, "cacheNames must contain at least one entry");

        // With a capacity equal to the number of names and a load factor of 1.0, the set can hold
        // every name without resizing.
        Collection<String> cacheNames = new HashSet<>(cfg.getCacheNames().length, 1.0f);

        for (String cacheName : cfg.getCacheNames()) {
            // The first repeated name is reported; for example, names {a, b, a} fail on the second
            // a.
            if (!cacheNames.add(cacheName))
                throw new GridException("Configuration parameter 'cacheNames' cannot have duplicates: " + cacheName);
        }

        assertParameter(cfg.getHealthCheckFrequency() > 0, "healthCheckFrequency > 0");
        assertParameter(cfg.getReadTimeout() >= 0, "readTimeout >= 0");
        assertParameter(cfg.getSystemRequestTimeout() > 0, "systemRequestTimeout > 0");
        assertParameter(cfg.getReconnectOnFailureTimeout() >= 0, "reconnectOnFailureTimeout >= 0");
        assertParameter(cfg.getMaxQueueSize() >= 0, "maxQueueSize >= 0");
        assertParameter(cfg.getMaxErrors() >= 0, "maxErrors >= 0");
        assertParameter(cfg.getMaxFailedConnectAttempts() >= 0, "maxFailedConnectAttempts >= 0");

        GridDrSendRemoteConfiguration[] replicas = cfg.getRemoteDataCenters();

        assertParameter(replicas != null, "replicas cannot be null");
        // At least one remote data center is required for the send hub to replicate to.
        assertParameter(replicas.length > 0, "replicas must contain at least one entry");

        Collection<Byte> replicaDataCenterIds = new HashSet<>(replicas.length, 1.0f);

        for (GridDrSendRemoteConfiguration replica : replicas) {
            // Perform validation.
            if (replica.getDataCenterId() <= 0) {
                throw new GridException("Replica configuration parameter 'dataCenterId' " +
                    "should be positive.");
            }

            // A replica may not point back at the local data center; for example, local ID 1 with
            // replica IDs {2, 1} fails on the second replica.
            if (F.eq(replica.getDataCenterId(), ctx.config().getDataCenterId()))
                throw new GridException("Replica configuration parameter 'dataCenterId' cannot be the same " +
                    "as send hub data center ID.");

            // The IDs must be unique across replicas; for example, replica IDs {2, 3, 2} fail on
            // the third entry.
            if (!replicaDataCenterIds.add(replica.getDataCenterId())) {
                throw new GridException("Replica configuration parameter 'dataCenterId' is not unique across " +
                    "all replicas defined within the send hub: " + replica.getDataCenterId());
            }

            if (replica.getLocalOutboundHost() != null) {
                try {
                    InetAddress.getByName(replica.getLocalOutboundHost());
                }
                catch (UnknownHostException ignore) {
                    throw new GridException("Replica configuration parameter 'localHost' cannot be resolved " +
                        "to local address: " + replica.getLocalOutboundHost());
                }
            }

            if (replica.getReceiveHubLoadBalancingPolicy() == null)
                throw new GridException("Replica configuration parameter 'getReceiveHubLoadBalancingPolicy' cannot be null.");

            if (replica.getReceiveHubAddresses() == null)
                throw new GridException("Replica configuration parameter 'addresses' cannot be null.");

            if (replica.getReceiveHubAddresses().length == 0)
                throw new GridException("Replica configuration parameter 'addresses' must have at least one " +
                    "network address defined.");

            Collection<String> addrs = new HashSet<>(replica.getReceiveHubAddresses().length, 1.0f);

            // The duplicate check below compares addresses after this cleanup.
            for (String addr : replica.getReceiveHubAddresses()) {
                // Clean up.
                if (addr.endsWith(":"))
                    addr = addr.substring(0, addr.length() - 1);

                if (addr.indexOf(':') >= 0) {
                    StringTokenizer st = new StringTokenizer(addr, ":");

                    if (st.countTokens() != 2)
                        throw new GridException("Replica address cannot be parsed: " + addr);

                    String hostStr = st.nextToken();
                    String portStr = st.nextToken();

                    try {
                        InetAddress.getByName(hostStr);
                    }
                    catch (UnknownHostException ignore) {
                        throw new GridException("Replica address host name cannot be resolved: " + hostStr);
                    }

                    try {
                        // A non-numeric port such as "hub1:x" raises NumberFormatException, which
                        // is reported with the same message as an out-of-range port like 70000.
                        int port = Integer.parseInt(portStr);

                        if (port < 0 || port > 65535)
                            throw new GridException("Replica address has invalid port: " + addr);
                    }
                    catch (NumberFormatException ignore) {
                        throw new GridException("Replica address has invalid port: " + addr);
                    }
                }
                else {
                    try {
                        // An address without a colon is treated as a bare host name and only needs
                        // to resolve.
                        InetAddress.getByName(addr);
                    }
                    catch (UnknownHostException ignore) {
                        throw new GridException("Replica address host name cannot be resolved: " + addr);
                    }
                }

                if (!addrs.add(addr))
                    throw new GridException("Replica address is not unique within the replica: " + addr);
            }
        }
    }

    /**
     * Check send hub configuration of the given node versus the local one.
     *
     * @param rmtNode Remote node.
     * @throws GridException If configuration is invalid.
     */
    private void checkSendHub(GridNode rmtNode) throws GridException {
        // The send hub settings are read from node attributes published under a fixed key; a
        // remote node without that attribute is not checked.
        GridDrSendHubAttributes rmtCfg = (GridDrSendHubAttributes)rmtNode.attribute("org.renvano.replication.snd.hub");
        GridDrSendHubAttributes locCfg = (GridDrSendHubAttributes)ctx.discovery().localNode()
            .attribute("org.renvano.replication.snd.hub");

        if (rmtCfg != null) {
            // Validate cache names in the list.
            if (!F.eqArray(locCfg.cacheNames(), rmtCfg.cacheNames(), false, false)) {
                Collection<String> allCacheNames = new HashSet<>();

                Collections.addAll(allCacheNames, rmtCfg.cacheNames());
                Collections.addAll(allCacheNames, locCfg.cacheNames());

                // The union's size equals the sum of both lengths only when no name is shared.
                // Local {a, b} and remote {b, c} give a union of 3 against a sum of 4, which
                // throws. Local {a} and remote {b} give 2 against 2, which passes.
                if (allCacheNames.size() != rmtCfg.cacheNames().length + locCfg.cacheNames().length) {
                    throw new GridException("Replication send hub configuration mismatch: two send hubs share the " +
                        "same cache name(s), but the whole cache name lists are different [localCacheNames=" +
                        Arrays.toString(locCfg.cacheNames()) + ", remoteCacheNames=" +
                        Arrays.toString(rmtCfg.cacheNames()) + ", remoteNode=" + rmtNode.id() + ']');
                }
            }
            else {
                // When the cache lists match, the hubs share the same caches, so their ignore
                // settings must also be equal.
                if (!locCfg.replicasIgnore().equals(rmtCfg.replicasIgnore()))
                    throw new GridException("All replication send hubs should have same ignore settings " +
                        "[locIgnore=" + locCfg.replicasIgnore() + ", rmtIgnore=" + rmtCfg.ignoreList() +
                        ", rmtNodeId=" + rmtNode.id() + ']');
            }
        }
    }

    /** {@inheritDoc} */
    @Override public void printMemoryStats() {
        X.println(">>>");
        X.println(">>> Replication processor memory stats [grid=" + ctx.gridName() + ']');

        // Each hub prints its own statistics, and only hubs that were created are included.
        if (rcvHub != null)
            rcvHub.printMemoryStats();

        if (sndHub != null)
            sndHub.printMemoryStats();
    }
}
