/* Stand-in for the grid kernel's communication: messages by topic between the nodes of this JVM's topology. */
package org.renvano.grid.kernal.managers.communication;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridTopologyException;
import org.renvano.grid.kernal.GridKernal;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.logger.GridLogger;

public class GridIoManager {
    private final GridKernalContext ctx;

    private final GridLogger log;

    private final Map<Object, Collection<org.renvano.grid.GridMessageListener>> lsnrs = new ConcurrentHashMap<>();

    public GridIoManager(GridKernalContext ctx) {
        this.ctx = ctx;

        log = ctx.log(getClass());
    }

    public void addMessageListener(Object topic, org.renvano.grid.GridMessageListener lsnr) {
        Collection<org.renvano.grid.GridMessageListener> c = lsnrs.get(topic);

        if (c == null) {
            synchronized (lsnrs) {
                c = lsnrs.get(topic);

                if (c == null)
                    lsnrs.put(topic, c = new CopyOnWriteArrayList<>());
            }
        }

        c.add(lsnr);
    }

    public boolean removeMessageListener(Object topic) {
        return lsnrs.remove(topic) != null;
    }

    public boolean removeMessageListener(Object topic, org.renvano.grid.GridMessageListener lsnr) {
        Collection<org.renvano.grid.GridMessageListener> c = lsnrs.get(topic);

        return c != null && c.remove(lsnr);
    }

    /** Sends a message to a node of the topology; the node's listeners of the topic get it in another thread. */
    public void send(GridNode node, Object topic, Object msg, GridIoPolicy plc) throws GridException {
        final GridKernal k = ctx.discovery().kernal(node.id());

        if (k == null)
            throw new GridTopologyException("Failed to send message to node (has node left grid?): " + node.id());

        final UUID sndId = ctx.localNodeId();

        k.context().executor().execute(new Runnable() {
            @Override public void run() {
                k.context().io().onMessage(sndId, topic, msg);
            }
        });
    }

    /** Sends a message to a node of the topology by its ID. */
    public void send(UUID nodeId, Object topic, Object msg, GridIoPolicy plc) throws GridException {
        GridNode node = ctx.discovery().node(nodeId);

        if (node == null)
            throw new GridTopologyException("Failed to send message to node (has node left grid?): " + nodeId);

        send(node, topic, msg, plc);
    }

    /** Delivers a message to the listeners of its topic. */
    void onMessage(UUID sndId, Object topic, Object msg) {
        Collection<org.renvano.grid.GridMessageListener> c = lsnrs.get(topic);

        if (c == null) {
            if (log.isDebugEnabled())
                log.debug("Message without listener [topic=" + topic + ", from=" + sndId + ']');

            return;
        }

        for (org.renvano.grid.GridMessageListener l : c)
            try {
                l.onMessage(sndId, msg);
            }
            catch (RuntimeException e) {
                log.error("Failed to notify message listener: " + l, e);
            }
    }
}
