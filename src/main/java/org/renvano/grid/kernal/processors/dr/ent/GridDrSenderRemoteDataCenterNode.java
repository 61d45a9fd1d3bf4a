/*
 * Manages one non-blocking socket connection from a sender hub to a hub of a remote data center,
 * moving through NOT_CONNECTED, CONNECTING and CONNECTED. refreshBeforeReplica opens the
 * connection and checks timeouts. onConnect prepares a JDK-marshaled handshake, and a matching
 * handshake response read in onRead switches the node to CONNECTED. Batches accepted by
 * processOutMessage wait in ackQueue until a batch response acknowledges them; they are resent on
 * error responses and rejected back to the data center on disconnect. mustDisconnect only sets
 * flags, and refreshAfterReplica carries out the teardown and sets the key's read/write interest
 * from pending output.
 */
package org.renvano.grid.kernal.processors.dr.ent;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renvano.grid.GridException;
import org.renvano.grid.GridUuid;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalPingRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalPingResponse;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.marshaller.jdk.GridJdkMarshaller;
import org.renvano.grid.util.nio.GridNioServerBuffer;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.X;
import org.renvano.grid.util.typedef.internal.LT;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

import static java.util.concurrent.TimeUnit.NANOSECONDS;

/**
 * Sender hub node connection.
 */
public class GridDrSenderRemoteDataCenterNode<K, V> {
    /** */
    private final GridEntDrProcessor<K, V> proc;

    /** */
    private final GridLogger log;

    /** Default class loader. */
    @GridToStringExclude
    private final ClassLoader dfltLdr = getClass().getClassLoader();

    /** Marshaller. */
    @GridToStringExclude
    private final GridMarshaller marsh;

    /** JDK marshaller. */
    @GridToStringExclude
    private final GridJdkMarshaller jdkMarsh;

    /** */
    @GridToStringExclude
    private final GridDrSenderRemoteDataCenter dataCenter;

    /** */
    @GridToStringExclude
    private final GridDrSenderHubConfiguration cfg;

    /** */
    private final InetAddress locAddr;

    /** */
    private final InetSocketAddress remoteAddr;

    /** */
    private final Deque<GridBiTuple<GridDrSenderHubRequest, ByteBuffer>> sndQueue =
        new ArrayDeque<>();

    /** Requests awaiting acknowledgement. */
    private final Map<GridUuid, GridDrSenderHubRequest> ackQueue =
        new LinkedHashMap<>();

    /** Error counts per request. */
    private final Map<GridUuid, Integer> errQueue = new HashMap<>();

    /** */
    @GridToStringExclude
    private final ByteBuffer readBuf = ByteBuffer.allocate(8192);

    /** */
    @GridToStringExclude
    private final GridNioServerBuffer srvBuf = new GridNioServerBuffer();

    /** */
    private final byte[] pingReq;

    /** Request buffer in send process. */
    @GridToStringExclude
    private ByteBuffer reqBuf;

    /** Batch request in send process. */
    private GridDrSenderHubRequest batchReq;

    /** Node state. */
    private DataCenterNodeState nodeState = DataCenterNodeState.NOT_CONNECTED;

    /** Last read time. */
    private long lastReadTime;

    /** Number of failed connection attempts in a row. */
    private int failedAttempts;

    /** Last time point of disconnect from this node. */
    private long lastDisconnTime;

    /** Last time point of node going to the permanent offline state. */
    private long lastOfflineTime;

    /** Whether ping request was sent to the node. */
    private boolean pingRequested;

    /** Time of last sent ping request. */
    @GridToStringExclude
    private long pingSndTime;

    /** Whether disconnect is requested. */
    private boolean forceDisconnect;

    /**
     * Whether to enter offline state on next disconnect (e.g., because of too many errors
     * or failed handshake).
     */
    private boolean forceOffline;

    /** */
    private byte dataCenterId;

    /**
     * @param proc Data center replication processor.
     * @param dataCenter Sender data center.
     * @param locAddr Local address to connect from.
     * @param remoteAddr Hub of remote data center to connect to.
     * @throws GridException If failed to marshal ping request.
     */
    GridDrSenderRemoteDataCenterNode(GridEntDrProcessor<K, V> proc, GridDrSenderRemoteDataCenter dataCenter,
        InetAddress locAddr, InetSocketAddress remoteAddr) throws GridException {
        assert proc != null;
        assert dataCenter != null;
        assert remoteAddr != null;
        assert locAddr != null;

        this.proc = proc;
        this.dataCenter = dataCenter;

        GridKernalContext ctx = proc.context();

        log = ctx.log(GridDrSenderRemoteDataCenterNode.class);

        marsh = ctx.config().getMarshaller();
        // Handshake traffic is always marshaled with the JDK marshaller. The configured marshaller
        // is reused when it already is one; otherwise a separate instance is created.
        jdkMarsh = marsh instanceof GridJdkMarshaller ? (GridJdkMarshaller)marsh : new GridJdkMarshaller();
        // The ping frame is built once as the length bytes followed by the marshaled ping, with no
        // header. Each ping wraps it in a new ByteBuffer, so every send starts at position zero.
        byte[] pingReq0 = marsh.marshal(new GridDrExternalPingRequest());
        pingReq = U.join(U.intToBytes(pingReq0.length), pingReq0);
        cfg = ctx.config().getDrSenderHubConfiguration();
        dataCenterId = ctx.config().getDataCenterId();

        this.locAddr = locAddr;
        this.remoteAddr = remoteAddr;
    }

    /**
     * @param selector Selector.
     */
    private void connect(Selector selector) {
        assert selector != null;

        // State becomes CONNECTING before any I/O. A failure below then passes through disconnect
        // and ends in NOT_CONNECTED with failedAttempts increased.
        nodeState = DataCenterNodeState.CONNECTING;

        if (log.isDebugEnabled())
            log.debug("Initiated connection on replica node: " + this);

        SelectionKey key = null;
        SocketChannel ch = null;

        try {
            ch = SocketChannel.open();

            ch.configureBlocking(false);

            // Binding to port 0 takes an ephemeral port on the chosen local address.
            ch.socket().bind(new InetSocketAddress(locAddr, 0));

            // The key is registered for OP_CONNECT and carries this node as its attachment, so
            // readiness on the key leads back to this node.
            key = ch.register(selector, SelectionKey.OP_CONNECT);

            key.attach(this);

            // In non-blocking mode connect may return before the connection completes; completion
            // is finished in onConnect.
            ch.connect(remoteAddr);
        }
        catch (IOException e) {
            U.error(log, "Connection failure: " + this, e);

            failedAttempts++;

            // If registration never happened, disconnect gets a null key and cannot reach the
            // channel, so the channel is closed here.
            if (key == null && ch != null)
                U.closeQuiet(ch);

            disconnect(key);
        }
    }

    /**
     * @param key Selection key.
     */
    void disconnect(@Nullable SelectionKey key) {
        // The previous state is kept so the data center is told whether an established connection
        // was lost.
        DataCenterNodeState nodeState0 = nodeState;

        nodeState = DataCenterNodeState.NOT_CONNECTED;

        // A null key, as after a failed registration, skips socket closing, but all state is still
        // reset below.
        SocketChannel ch = key != null ? (SocketChannel)key.channel() : null;

        if (ch != null) {
            Socket sock = ch.socket();

            if (sock.isConnected()) {
                if (log.isDebugEnabled())
                    log.debug("Replica node disconnected: " + this);
            }

            U.closeQuiet(sock);
            U.closeQuiet(ch);
        }

        U.closeQuiet(key);

        // Every request still awaiting acknowledgement is handed back through onReject, in
        // ackQueue insertion order, before the queues are cleared.
        for (Map.Entry<GridUuid, GridDrSenderHubRequest> entry : ackQueue.entrySet())
            dataCenter.onReject(entry.getKey(), entry.getValue());

        long ts = U.currentTimeMillis();

        lastDisconnTime = ts;

        // The node is marked offline when offline was requested or failed attempts reached the
        // maximum; with a maximum of 3, the third consecutive failure sets lastOfflineTime.
        // failedAttempts is not reset here, only after a successful handshake.
        if (forceOffline || failedAttempts >= cfg.getMaxFailedConnectAttempts())
            lastOfflineTime = ts;

        ackQueue.clear();
        sndQueue.clear();
        errQueue.clear();

        // Partial input in readBuf and srvBuf is dropped, so a new connection starts reading from
        // a clean buffer.
        readBuf.clear();
        srvBuf.reset();

        reqBuf = null;

        pingRequested = false;

        pingSndTime = 0;
        lastReadTime = 0;

        // Clearing both flags means a mustDisconnect request is consumed by this disconnect and
        // does not carry over to the next connection.
        forceDisconnect = false;
        forceOffline = false;

        dataCenter.onNodeDisconnect(nodeState0 == DataCenterNodeState.CONNECTED);
    }

    /**
     * Finalizes socket connection and sends handshake request.
     *
     * @param key Selection key.
     */
    void onConnect(SelectionKey key) {
        assert nodeState == DataCenterNodeState.CONNECTING;

        try {
            ((SocketChannel)key.channel()).finishConnect();

            // lastReadTime starts the handshake timeout checked in the CONNECTING branch of
            // refreshBeforeReplica. It stays 0 until this point, so no timeout applies while the
            // connect itself is pending.
            lastReadTime = U.currentTimeMillis();

            // The handshake carries the local data center id, the protocol version literal and the
            // configured marshaller's class name, which processInMessage later compares against
            // the response.
            GridDrExternalHandshakeRequest req =
                new GridDrExternalHandshakeRequest(dataCenterId, "1.0-20140117", marsh.getClass().getName());

            byte[] req0 = jdkMarsh.marshal(req);

            // The frame is the header constant, the length bytes and the JDK-marshaled body.
            // onWrite sends reqBuf even before CONNECTED, and refreshAfterReplica enables OP_WRITE
            // while it is pending.
            reqBuf = ByteBuffer.wrap(U.join(U.GG_HEADER, U.intToBytes(req0.length), req0));

            if (log.isDebugEnabled())
                log.debug("Connection has been established, will send handshake request: " + this);
        }
        catch (ConnectException e) {
            if (log.isDebugEnabled())
                U.error(log, "Connection failure (connection refused?) [node=" + this + ']', e);

            LT.warn(log, e, "Connection to receiver hub of remote data center failed (is it online?) [node=" + this +
                ", err=" + e + ']');

            // Every failure path counts a failed attempt and disconnects at once, feeding the
            // offline threshold checked in disconnect.
            failedAttempts++;

            disconnect(key);
        }
        catch (IOException e) {
            U.error(log, "Connection failure [node=" + this + ']', e);

            failedAttempts++;

            disconnect(key);
        }
        catch (GridException e) {
            U.error(log, "Failed to marshal handshake request: " + this, e);

            failedAttempts++;

            disconnect(key);
        }
    }

    /**
     * Reads data from the socket.
     *
     * @param key Selection key.
     * @throws GridException If failed to unmarshal message.
     * @throws IOException If read from channel failed.
     */
    void onRead(SelectionKey key) throws GridException, IOException {
        assert key != null;

        // One read takes at most the 8192 bytes readBuf holds.
        readBuf.clear();

        // -1 means the peer closed its side, so the node disconnects and pending requests are
        // rejected.
        if (((ReadableByteChannel)key.channel()).read(readBuf) == -1) {
            if (log.isDebugEnabled())
                log.debug("Socket channel has reached end-of-stream, will disconnect: " + this);

            disconnect(key);
        }
        else {
            // Any incoming bytes count as activity and postpone the idle ping scheduled in
            // refreshBeforeReplica.
            lastReadTime = U.currentTimeMillis();

            readBuf.flip();

            // srvBuf.read yields a message's bytes or null. The loop drains readBuf and relies on
            // each call consuming bytes from it.
            while (readBuf.hasRemaining()) {
                byte[] data = srvBuf.read(readBuf);

                if (data != null)
                    processInMessage(data);
            }
        }
    }

    /**
     * Writes queued request data to the socket.
     *
     * @param key Selection key.
     * @throws IOException If write to channel failed.
     */
    void onWrite(SelectionKey key) throws IOException {
        while (true) {
            // Before CONNECTED, only an already prepared reqBuf (the handshake) is written. Queued
            // entries are taken only after the handshake succeeds.
            if (nodeState == DataCenterNodeState.CONNECTED && reqBuf == null) {
                GridBiTuple<GridDrSenderHubRequest, ByteBuffer> nextMsg = sndQueue.poll();

                if (nextMsg != null) {
                    // sendTime is stamped when a batch leaves the queue, and processInMessage uses
                    // it for ack latency. Null-request entries (pings and resends) get no
                    // timestamp and no sent metric.
                    batchReq = nextMsg.get1();

                    if (batchReq != null)
                        batchReq.sendTime(System.nanoTime());

                    reqBuf = nextMsg.get2();
                }
                else {
                    batchReq = null;
                    reqBuf = null;
                }
            }

            if (reqBuf == null)
                break;

            ((WritableByteChannel)key.channel()).write(reqBuf);

            // pingSndTime is stamped on the first write after pingRequested is set. That write may
            // be the rest of a buffer already in progress ahead of the ping at the queue head.
            if (pingRequested && pingSndTime == 0)
                pingSndTime = U.currentTimeMillis();

            // A fully written buffer records batch metrics and frees the slot for the next entry.
            // A partial write leaves reqBuf in place and stops, so the rest goes out on a later
            // write.
            if (reqBuf.remaining() == 0) {
                if (batchReq != null)
                    proc.metrics0().onSenderHubBatchSent(batchReq.entryCnt(), batchReq.reqDataSize(), dataCenter.id());

                batchReq = null;
                reqBuf = null;
            }
            else
                break;
        }
    }

    /**
     * Adds message to send queue.
     *
     * @param id Request ID.
     * @param msg Message.
     */
    void processOutMessage(GridUuid id, GridDrSenderHubRequest msg) {
        assert nodeState == DataCenterNodeState.CONNECTED;

        // The request enters ackQueue before it is queued for sending, so it is rejected on
        // disconnect even if it was never written.
        ackQueue.put(id, msg);

        sndQueue.add(F.t(msg, msg.data()));
    }

    /**
     * Processes incoming message.
     *
     * @param msgBytes Message bytes.
     * @throws GridException If marshaller failed to unmarshal response.
     */
    private void processInMessage(byte[] msgBytes) throws GridException {
        // Before CONNECTED, incoming bytes are decoded with the JDK marshaller to match the
        // handshake; afterwards the configured marshaller is used.
        Object msg = nodeState != DataCenterNodeState.CONNECTED ? jdkMarsh.unmarshal(msgBytes, dfltLdr) :
            marsh.unmarshal(msgBytes, dfltLdr);

        if (msg instanceof GridDrExternalBatchResponse) {
            if (log.isDebugEnabled())
                log.debug("Incoming batch response [msg=" + msg + ", replicaNode=" + this + ']');

            GridDrExternalBatchResponse msg0 = (GridDrExternalBatchResponse)msg;

            GridUuid id = msg0.requestId();

            // Responses for ids not awaiting acknowledgement, such as after a disconnect cleared
            // the queues, are dropped.
            if (!ackQueue.containsKey(id)) {
                assert !errQueue.containsKey(id);

                return;
            }

            if (msg0.error() == null) {
                GridDrSenderHubRequest req = ackQueue.remove(id);

                // Resends do not restamp sendTime, so latency runs from the first send. For
                // example, sent at 1,000,000,000 ns and acked at 1,250,000,000 ns gives 250 ms.
                long spentTotalTime = System.nanoTime() - req.sendTime();

                proc.metrics0().onSenderHubBatchAcked(req.reqDataSize(), req.entryCnt(),
                    NANOSECONDS.toMillis(spentTotalTime), dataCenter.id());

                // A success clears that request's error count, which lowers the total checked
                // against the error limit.
                errQueue.remove(id);

                dataCenter.onResponse(id, req);
            }
            else {
                Integer oldErrCnt = errQueue.get(id);

                if (oldErrCnt == null)
                    errQueue.put(id, 1);
                else
                    errQueue.put(id, oldErrCnt + 1);

                // The limit applies to the sum over all pending requests, not to each request.
                // With getMaxErrors() 3, counts of 2 and 1 total 3 and the batch is resent; one
                // more error makes 4 and forces an offline disconnect.
                int totalErrCnt = 0;

                for (Integer errCnt : errQueue.values())
                    totalErrCnt += errCnt;

                if (totalErrCnt > cfg.getMaxErrors())
                    mustDisconnect(true);
                else {
                    // Removing and reinserting moves the id to the end of ackQueue's order. The
                    // data is requeued with a null request, so the resend is neither restamped nor
                    // counted again as sent.
                    GridDrSenderHubRequest req = ackQueue.remove(id);

                    ackQueue.put(id, req);

                    sndQueue.add(F.t((GridDrSenderHubRequest)null, req.data()));
                }
            }
        }
        else if (msg instanceof GridDrExternalHandshakeResponse) {
            GridDrExternalHandshakeResponse res = (GridDrExternalHandshakeResponse)msg;

            if (log.isDebugEnabled())
                log.debug("Incoming handshake response [msg=" + msg + ", replicaNode=" + this + ']');

            boolean failed = false;

            // The handshake must match the protocol version and the marshaller class name and
            // carry no error; only the first mismatch found is logged.
            if (!"1.0-20140117".equals(res.protocolVersion())) {
                LT.error(log, null, "Handshake failed, different versions of DR protocol in send and receive " +
                    "topologies [remoteAddr=" + remoteAddr + ", sndProtocolVer=" + "1.0-20140117" +
                    ", rcvProtocolVer=" + res.protocolVersion() + ']');

                failed = true;
            }
            else if (!marsh.getClass().getName().equals(res.marshallerClassName())) {
                LT.error(log, null, "Handshake failed, send and receive topologies use different marshaller " +
                    "implementations [remoteAddr=" + remoteAddr + ", sndMarshaller=" + marsh.getClass().getName() +
                    ", rcvMarshaller=" + res.marshallerClassName() + ']');

                failed = true;
            }
            else if (res.error() != null) {
                LT.error(log, res.error(), "Handshake failed [remoteAddr=" + remoteAddr + ']');

                failed = true;
            }

            // A failed handshake requests an offline disconnect, so the reconnect waits for the
            // reconnect-on-failure timeout rather than the health check interval.
            if (!failed) {
                // Success resets failedAttempts and clears the offline mark, so notOffline returns
                // true again.
                nodeState = DataCenterNodeState.CONNECTED;
                failedAttempts = 0;

                lastOfflineTime = 0;

                if (log.isDebugEnabled())
                    log.debug("Replica node connected: " + this);

                dataCenter.onNodeConnect();
            }
            else
                mustDisconnect(true);
        }
        else if (msg instanceof GridDrExternalPingResponse) {
            if (log.isTraceEnabled())
                log.trace("Incoming ping response [msg=" + msg + ", replicaNode=" + this + ']');

            // Only a ping response clears the pending ping; other traffic does not stop its
            // response timeout.
            pingRequested = false;
            pingSndTime = 0;
        }
        else
            U.warn(log, "Ignoring message of unknown type [msg=" + msg + ", replicaNode=" + this + ']');
    }

    /**
     * Prepares node to selector process. Currently checks operation timeouts.
     *
     * @param selector Selector.
     */
    void refreshBeforeReplica(Selector selector) {
        long currTime = U.currentTimeMillis();

        switch (nodeState) {
            case CONNECTED: {
                long readTimeout = cfg.getReadTimeout();

                // A ping times out only after it was actually written (pingSndTime non-zero) and
                // the system request timeout has passed. This disconnect does not mark the node
                // offline.
                if (pingRequested && pingSndTime != 0 && currTime - pingSndTime > cfg.getSystemRequestTimeout()) {
                    U.warn(log, "Ping response was not obtained in a timely manner. Node will disconnect: " + this);

                    mustDisconnect(false);
                }
                else if (!pingRequested && readTimeout != 0 && currTime - lastReadTime > readTimeout) {
                    // After readTimeout ms without input, a ping goes to the head of sndQueue so
                    // it precedes pending batches; readTimeout 0 disables this. With readTimeout
                    // 5000 and the last read at t=10000, the ping is queued on the first pass
                    // after t=15000.
                    sndQueue.addFirst(F.t((GridDrSenderHubRequest)null, ByteBuffer.wrap(pingReq)));

                    pingRequested = true;

                    if (log.isTraceEnabled())
                        log.trace("Sender hub will send ping request: " + this);
                }

                break;
            }

            case CONNECTING: {
                // The handshake timer runs only once onConnect has set lastReadTime. A timeout
                // counts as a failed attempt, and the teardown itself happens in
                // refreshAfterReplica.
                if (lastReadTime != 0 && currTime - lastReadTime > cfg.getSystemRequestTimeout()) {
                    if (log.isDebugEnabled())
                        U.warn(log, "Handshake response was not obtained in a timely manner. Node will disconnect: " +
                            this);

                    failedAttempts++;

                    mustDisconnect(false);
                }

                break;
            }

            case NOT_CONNECTED: {
                long errTimeout = cfg.getReconnectOnFailureTimeout();

                // An offline node with a positive reconnect-on-failure timeout waits that long
                // after lastOfflineTime. Otherwise it waits the health check frequency after the
                // last disconnect, and since lastDisconnTime starts at 0 the first pass connects
                // at once.
                boolean reconn = lastOfflineTime != 0 && errTimeout > 0 ?
                    currTime - lastOfflineTime > errTimeout :
                    currTime - lastDisconnTime > cfg.getHealthCheckFrequency();

                if (reconn)
                    connect(selector);

                break;
            }

            default:
                assert false : "Unknown node state.";
        }
    }

    /**
     * Sets read/write interest operation depending on node state.
     *
     * @param key Selection key.
     */
    void refreshAfterReplica(SelectionKey key) {
        // Teardown requested through mustDisconnect is carried out here, after the read and write
        // handlers, not at the point where it was requested.
        if (forceDisconnect)
            disconnect(key);
        else if (nodeState == DataCenterNodeState.CONNECTED) {
            // OP_WRITE stays on only while a buffer is in progress or queued, so an idle socket
            // reports only read readiness.
            if (reqBuf == null && sndQueue.isEmpty())
                key.interestOps(SelectionKey.OP_READ);
            else
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
        else if (nodeState == DataCenterNodeState.CONNECTING) {
            SocketChannel ch = (SocketChannel)key.channel();

            // While CONNECTING, interest changes only after finishConnect has completed. Read is
            // enabled for the handshake response, and write while the handshake buffer remains.
            if (ch != null && ch.isConnected()) {
                if (reqBuf != null)
                    key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                else
                    key.interestOps(SelectionKey.OP_READ);
            }
        }
    }

    /**
     * Print memory stats.
     */
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR replica node memory stats [node=" + this + ']');
        X.println(">>>   sndQueueSize: " + sndQueue.size());
        X.println(">>>   errQueueSize: " + errQueue.size());
    }

    /**
     * @return {@code True} if there is formal connection to this node is established.
     */
    boolean operational() {
        // A node stops being operational as soon as a disconnect is requested, before the socket
        // is actually closed.
        return nodeState == DataCenterNodeState.CONNECTED && !forceDisconnect;
    }

    /**
     * @return {@code True} if node is not offline.
     */
    boolean notOffline() {
        // lastOfflineTime is set in disconnect and reset only by a successful handshake.
        return lastOfflineTime == 0;
    }

    /**
     * Kills connection to the node properly and sets the offline state if requested.
     *
     * @param forceOffline Whether to enter offline state.
     */
    void mustDisconnect(boolean forceOffline) {
        // Only flags are set here; refreshAfterReplica performs the disconnect, and operational
        // returns false in the meantime.
        forceDisconnect = true;

        this.forceOffline = forceOffline;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrSenderRemoteDataCenterNode.class, this);
    }

    /**
     * Replica node states.
     */
    private enum DataCenterNodeState {
        /** */
        NOT_CONNECTED,

        /** */
        CONNECTING,

        /** */
        CONNECTED;

        /** Enumerated values. */
        private static final DataCenterNodeState[] VALS = values();

        /**
         * Efficiently gets enumerated value from its ordinal.
         *
         * @param ord Ordinal value.
         * @return Enumerated value or {@code null} if ordinal out of range.
         */
        @Nullable
        public static DataCenterNodeState fromOrdinal(int ord) {
            // Out-of-range ordinals such as 3 or -1 give null. VALS avoids the array copy that
            // values() makes on each call.
            return ord >= 0 && ord < VALS.length ? VALS[ord] : null;
        }
    }
}
