/*
 * Starts the data center replication hubs that the node configuration holds and relays replication
 * responses back to data nodes. start checks the data center ID and the sender hub settings,
 * creates the metrics holder, then starts the receiver hub before the sender hub.
 * registerSenderHub puts a listener on the send topic that hands each replication request to the
 * sender hub. onKernalStop blocks the busy lock so that sendReplicationResponse stops sending,
 * then stops the hubs in the reverse order of their start. Metrics sit in a volatile field: reset
 * swaps in a new holder, metrics0 exposes the live one and metrics hands out copies.
 */
package org.renvano.grid.kernal.processors.dr.ent;

import java.util.Map;
import java.util.UUID;

import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConnectionConfiguration;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.communication.GridIoPolicy;
import org.renvano.grid.kernal.managers.communication.GridMessageListener;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequest;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalResponse;
import org.renvano.grid.util.GridSpinBusyLock;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.X;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Enterprise data center replication processor: starts the sender and receiver hubs the node's configuration
 * holds, routes replication requests from data nodes to the sender hub and its responses back, and keeps the
 * hubs' metrics.
 */
public class GridEntDrProcessor<K, V> extends GridProcessorAdapter {
    /** Node attribute holding sender hub attributes. */
    public static final String ATTR_SND_HUB = "org.renvano.replication.snd.hub";

    /** Busy lock. */
    private final GridSpinBusyLock busyLock = new GridSpinBusyLock();

    /** Sender hub. */
    private GridDrSenderHub<K, V> sndHub;

    /** Receiver hub. */
    private GridDrReceiverHub<K, V> rcvHub;

    /** Hub metrics. */
    private volatile GridDrHubMetricsAdapter metrics;

    /** Public DR facade. */
    private final GridEntDr<K, V> dr;

    /**
     * @param ctx Kernal context.
     */
    public GridEntDrProcessor(GridKernalContext ctx) {
        super(ctx);

        // The facade is built in the constructor, so dr() returns it even when no hub is
        // configured and before start runs.
        dr = new GridEntDr<>(this, ctx.cache());
    }

    /** {@inheritDoc} */
    @Override public void start() throws GridException {
        byte dataCenterId = ctx.config().getDataCenterId();

        GridDrSenderHubConfiguration sndCfg = ctx.config().getDrSenderHubConfiguration();
        GridDrReceiverHubConfiguration rcvCfg = ctx.config().getDrReceiverHubConfiguration();

        // The ID is a byte, so only 1 to 127 pass when a hub is configured; for example, ID 0 with
        // just a receiver hub configured fails start here.
        if ((sndCfg != null || rcvCfg != null) && dataCenterId <= 0)
            throw new GridException("Data center ID should be positive if DR sender or receiver hub is configured " +
                "[dataCenterId=" + dataCenterId + ']');

        // Validation runs before metrics or any hub is created, so a bad sender configuration
        // fails start with nothing started.
        if (sndCfg != null)
            validateSenderHubConfiguration(sndCfg, dataCenterId);

        // Metrics are set before either hub starts, so metrics0 returns a non-null holder from
        // that point on.
        metrics = new GridDrHubMetricsAdapter(ctx.config());

        if (rcvCfg != null) {
            rcvHub = new GridDrReceiverHub<>(this);

            rcvHub.start();
        }

        // The sender hub starts after the receiver hub; onKernalStop stops the sender first,
        // reversing this order.
        if (sndCfg != null) {
            sndHub = new GridDrSenderHub<>(this);

            sndHub.start();
        }

        if (log.isDebugEnabled())
            log.debug("Started DR processor.");
    }

    /** {@inheritDoc} */
    @Override public void addAttributes(Map<String, Object> attrs) throws GridException {
        GridDrSenderHubConfiguration sndCfg = ctx.config().getDrSenderHubConfiguration();

        // The attribute is added only when a sender hub is configured; nodes without one publish
        // nothing under this name.
        if (sndCfg != null)
            attrs.put(ATTR_SND_HUB, new GridDrSenderHubAttributes(sndCfg));
    }

    /** {@inheritDoc} */
    @Override public void onKernalStart() throws GridException {
        if (rcvHub != null)
            rcvHub.onKernalStart();

        if (sndHub != null)
            sndHub.onKernalStart();
    }

    /** {@inheritDoc} */
    @Override public void onKernalStop(boolean cancel) {
        // After block, enterBusy fails, so any later sendReplicationResponse call returns without
        // sending.
        busyLock.block();

        if (sndHub != null)
            sndHub.onKernalStop(cancel);

        if (rcvHub != null)
            rcvHub.onKernalStop(cancel);

        if (log.isDebugEnabled())
            log.debug("Stopped DR processor.");
    }

    /**
     * Listens for replication requests of data nodes on behalf of the sender hub.
     *
     * @param hub Sender hub.
     */
    void registerSenderHub(final GridDrSenderHub<K, V> hub) {
        // This overwrites the field with the hub passed in, which senderHub then returns.
        sndHub = hub;

        ctx.io().addMessageListener(CU.replicationTopicSend(), new GridMessageListener() {
            @Override public void onMessage(UUID nodeId, Object msg) {
                // Any other message type only logs a warning and never reaches the hub.
                if (msg instanceof GridDrInternalRequest) {
                    if (log.isDebugEnabled())
                        log.debug("Received internal replication request message [sourceNodeId=" + nodeId +
                            ", msg=" + msg + ']');

                    hub.onReplicationRequest(nodeId, (GridDrInternalRequest)msg);
                }
                else
                    U.warn(log, "Unexpected message type on DR sender hub topic: " + msg);
            }
        });
    }

    /**
     * Answers a data node's replication request.
     *
     * @param nodeId Data node ID.
     * @param cacheName Cache name.
     * @param id Request ID.
     * @param err Error or {@code null} on success.
     */
    void sendReplicationResponse(UUID nodeId, String cacheName, long id, @Nullable Throwable err) {
        // Once the processor is stopping, responses are silently dropped.
        if (!busyLock.enterBusy())
            return;

        try {
            GridNode node = ctx.discovery().node(nodeId);

            // A data node that has left gets no response, and this is logged only at debug level.
            if (node == null) {
                if (log.isDebugEnabled())
                    log.debug("Data node left before replication response was sent: " + nodeId);

                return;
            }

            // A null payload signals success; a marshalling failure throws GridException, which
            // the catch below logs.
            byte[] errBytes = err != null ? ctx.config().getMarshaller().marshal(err) : null;

            // The topic is derived from the cache name, so the response goes to that cache's
            // receive topic on the data node.
            ctx.io().send(node, CU.replicationTopicReceive(cacheName), new GridDrInternalResponse(id, errBytes),
                GridIoPolicy.PUBLIC_POOL);
        }
        catch (GridException e) {
            U.error(log, "Failed to send replication response message to the node: " + nodeId, e);
        }
        finally {
            // Runs on every path after a successful enterBusy, including the early return for a
            // departed node, so the lock is always released.
            busyLock.leaveBusy();
        }
    }

    /**
     * @return Kernal context.
     */
    GridKernalContext context() {
        return ctx;
    }

    /**
     * @return Sender hub.
     */
    GridDrSenderHub<K, V> senderHub() {
        return sndHub;
    }

    /**
     * @return Public DR facade.
     */
    public GridEntDr<K, V> dr() {
        return dr;
    }

    /**
     * @return Snapshot of the hub metrics.
     */
    GridDrHubMetricsAdapter metrics() {
        // Callers get a copy that later counting or a reset does not change.
        return GridDrHubMetricsAdapter.copyOf(metrics);
    }

    /**
     * @return Live hub metrics, to count events in.
     */
    GridDrHubMetricsAdapter metrics0() {
        return metrics;
    }

    /**
     * Resets hub metrics.
     */
    void resetMetrics() {
        // The holder is replaced rather than zeroed; counts made through a reference taken earlier
        // from metrics0 go into the replaced object.
        metrics = new GridDrHubMetricsAdapter(ctx.config());
    }

    /**
     * @param cfg Sender hub configuration.
     * @param dataCenterId Local data center ID.
     * @throws GridException If the configuration is invalid.
     */
    private void validateSenderHubConfiguration(GridDrSenderHubConfiguration cfg, byte dataCenterId)
        throws GridException {
        if (F.isEmpty(cfg.getCacheNames()))
            throw new GridException("DR sender hub configuration parameter 'cacheNames' must contain at least " +
                "one cache name.");

        if (F.isEmpty(cfg.getConnectionConfiguration()))
            throw new GridException("DR sender hub configuration parameter 'connectionConfiguration' must contain " +
                "at least one remote data center.");

        for (GridDrSenderHubConnectionConfiguration connCfg : cfg.getConnectionConfiguration()) {
            // For example, with local ID 2, a connection with ID 2, or with ID 0 or below, is
            // rejected.
            if (connCfg.getDataCenterId() <= 0 || connCfg.getDataCenterId() == dataCenterId)
                throw new GridException("DR sender hub connection configuration parameter 'dataCenterId' should be " +
                    "positive and differ from local data center ID: " + connCfg.getDataCenterId());

            // Each remote data center needs at least one receiver hub address; the loop stops at
            // the first connection that breaks a rule.
            if (F.isEmpty(connCfg.getReceiverHubAddresses()))
                throw new GridException("DR sender hub connection configuration parameter 'receiverHubAddresses' " +
                    "must contain at least one address [dataCenterId=" + connCfg.getDataCenterId() + ']');
        }
    }

    /** {@inheritDoc} */
    @Override public void printMemoryStats() {
        // Prints a header for this grid, then the stats of whichever hubs were started.
        X.println(">>>");
        X.println(">>> DR processor memory stats [grid=" + ctx.gridName() + ']');

        if (rcvHub != null)
            rcvHub.printMemoryStats();

        if (sndHub != null)
            sndHub.printMemoryStats();
    }
}
