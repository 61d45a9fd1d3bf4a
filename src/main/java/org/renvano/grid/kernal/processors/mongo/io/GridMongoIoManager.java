package org.renvano.grid.kernal.processors.mongo.io;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.renvano.grid.GridException;
import org.renvano.grid.GridMessageListener;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridTopologyException;
import org.renvano.grid.kernal.managers.communication.GridIoPolicy;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.typedef.internal.S;

/**
 * Messaging between the Mongo managers of the grid nodes, on top of the kernel's communication. Ordered
 * messages carry their per-topic ID and reach the listener of the topic in ID order.
 */
public class GridMongoIoManager extends GridMongoManager {
    /** Next ordered message ID per topic and destination node. */
    private final ConcurrentMap<Object, AtomicLong> msgIds = new ConcurrentHashMap<>();

    /**
     * @param topic Topic.
     * @param lsnr Listener.
     */
    public void addMessageListener(Object topic, GridMessageListener lsnr) {
        ctx.kernal().io().addMessageListener(topic, new OrderedListener(lsnr));
    }

    /**
     * @param topic Topic.
     */
    public void removeMessageListener(Object topic) {
        ctx.kernal().io().removeMessageListener(topic);
    }

    /**
     * @param nodeId Destination node ID.
     * @param topic Topic.
     * @param msg Message.
     * @param plc Pool policy.
     * @throws GridException If the node left or sending failed.
     */
    public void send(UUID nodeId, Object topic, Object msg, GridIoPolicy plc) throws GridException {
        GridNode node = ctx.kernal().discovery().node(nodeId);

        if (node == null)
            throw new GridTopologyException("Failed to send message to node (has node left grid?): " + nodeId);

        send(node, topic, msg, plc);
    }

    /**
     * @param node Destination node.
     * @param topic Topic.
     * @param msg Message.
     * @param plc Pool policy.
     * @throws GridException If sending failed.
     */
    public void send(GridNode node, Object topic, Object msg, GridIoPolicy plc) throws GridException {
        ctx.kernal().io().send(node, topic, msg, plc);
    }

    /**
     * @param topic Topic.
     * @param nodeId Destination node ID.
     * @return Next ID of an ordered message of this topic (starting with 1).
     */
    public long nextMessageId(Object topic, UUID nodeId) {
        Object key = Arrays.asList(topic, nodeId);

        AtomicLong id = msgIds.get(key);

        if (id == null) {
            AtomicLong old = msgIds.putIfAbsent(key, id = new AtomicLong());

            if (old != null)
                id = old;
        }

        return id.incrementAndGet();
    }

    /**
     * @param topic Topic whose ordered message IDs are dropped.
     */
    public void removeMessageId(Object topic) {
        for (Iterator<Object> it = msgIds.keySet().iterator(); it.hasNext(); ) {
            if (topic.equals(((List<?>)it.next()).get(0)))
                it.remove();
        }
    }

    /**
     * Sends a message that the destination delivers only after the messages of lower IDs of this topic.
     *
     * @param nodeId Destination node ID.
     * @param topic Topic.
     * @param msgId Message ID from {@link #nextMessageId(Object, UUID)}.
     * @param msg Message.
     * @param plc Pool policy.
     * @param timeout Timeout (the in-process send does not wait).
     * @param skipOnTimeout Skip on timeout (the in-process send does not wait).
     * @throws GridException If the node left or sending failed.
     */
    public void sendOrderedMessage(UUID nodeId, Object topic, long msgId, Object msg, GridIoPolicy plc, long timeout,
        boolean skipOnTimeout) throws GridException {
        send(nodeId, topic, new OrderedMessage(msgId, msg), plc);
    }

    /**
     * Ordered message envelope.
     */
    private static class OrderedMessage implements java.io.Serializable {
        /** Message ID. */
        private final long msgId;

        /** Message. */
        private final Object msg;

        /**
         * @param msgId Message ID.
         * @param msg Message.
         */
        private OrderedMessage(long msgId, Object msg) {
            this.msgId = msgId;
            this.msg = msg;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(OrderedMessage.class, this);
        }
    }

    /**
     * Passes plain messages on at once and ordered ones in ID order per sender.
     */
    private static class OrderedListener implements GridMessageListener {
        /** Listener. */
        private final GridMessageListener lsnr;

        /** Next expected ID per sender. */
        private final Map<UUID, Long> next = new ConcurrentHashMap<>();

        /** Messages that came before their turn, per sender and ID. */
        private final Map<UUID, Map<Long, Object>> pending = new ConcurrentHashMap<>();

        /**
         * @param lsnr Listener.
         */
        private OrderedListener(GridMessageListener lsnr) {
            this.lsnr = lsnr;
        }

        /** {@inheritDoc} */
        @Override public void onMessage(UUID nodeId, Object msg) {
            if (!(msg instanceof OrderedMessage)) {
                lsnr.onMessage(nodeId, msg);

                return;
            }

            OrderedMessage m = (OrderedMessage)msg;

            // Messages of one sender are let through one at a time, lowest ID first.
            synchronized (this) {
                Map<Long, Object> p = pending.get(nodeId);

                if (p == null)
                    pending.put(nodeId, p = new ConcurrentHashMap<>());

                p.put(m.msgId, m.msg);

                Long id = next.get(nodeId);

                long n = id == null ? 1 : id;

                for (Object o; (o = p.remove(n)) != null; n++)
                    lsnr.onMessage(nodeId, o);

                next.put(nodeId, n);
            }
        }
    }
}
