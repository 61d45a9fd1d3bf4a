/*
 * Stand-in for the grid kernel's discovery: the nodes started in this JVM with the same data centre id form one
 * topology. Joins and leaves fire discovery events on the other nodes.
 */
package org.renvano.grid.kernal.managers.discovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.renvano.grid.GridEventType;
import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.events.GridDiscoveryEvent;
import org.renvano.grid.kernal.GridKernal;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.security.GridSecurityContext;
import org.renvano.grid.security.GridSecurityCredentials;
import org.renvano.grid.util.GridUtils;
import org.jetbrains.annotations.Nullable;

public class GridDiscoveryManager {
    /** Topologies of this JVM by data centre id. */
    private static final Map<Byte, List<GridKernal>> tops = new ConcurrentHashMap<>();

    private static final AtomicLong topVer = new AtomicLong();

    /** Join order of nodes. */
    private static final AtomicLong orderGen = new AtomicLong();

    private final GridKernalContext ctx;

    public GridDiscoveryManager(GridKernalContext ctx) {
        this.ctx = ctx;
    }

    /** @return Next join order. */
    public static long nextOrder() {
        return orderGen.incrementAndGet();
    }

    private List<GridKernal> top() {
        byte dc = ctx.config().getDataCenterId();

        List<GridKernal> top = tops.get(dc);

        if (top == null) {
            synchronized (tops) {
                top = tops.get(dc);

                if (top == null)
                    tops.put(dc, top = new CopyOnWriteArrayList<>());
            }
        }

        return top;
    }

    /**
     * Has the oldest node of the topology, when its configuration enables security, authenticate the local node by
     * the credentials in its attributes; the security context granted goes into the attributes.
     *
     * @throws GridException If the node is refused.
     */
    public void authenticate(Map<String, Object> attrs) throws GridException {
        List<GridKernal> top = top();

        if (top.isEmpty())
            return;

        GridKernalContext crd = top.get(0).context();

        GridRichNode loc = localNode();

        GridSecurityCredentials cred = loc.attribute(GridUtils.ATTR_SECURITY_CREDENTIALS);

        GridSecurityContext secCtx = null;

        if (crd.authentication() != null && !crd.authentication().authenticateNode(loc.id(), loc.attributes()) ||
            crd.security() != null && (secCtx = crd.security().authenticateNode(loc, cred)) == null)
            throw new GridException("Authentication failed [nodeId=" + loc.id() + ", login=" +
                (cred == null ? null : cred.getLogin()) + ']');

        if (secCtx != null)
            attrs.put(GridUtils.ATTR_SECURITY_SUBJECT, crd.config().getMarshaller().marshal(secCtx));
    }

    /** Adds the local node to its topology and tells the others. */
    public void join() {
        long ver;

        synchronized (tops) {
            top().add(ctx.grid());

            ver = topVer.incrementAndGet();
        }

        notifyOthers(GridEventType.EVT_NODE_JOINED, "Node joined: ", ver);
    }

    /** Removes the local node from its topology and tells the others. */
    public void leave() {
        long ver;

        synchronized (tops) {
            if (!top().remove(ctx.grid()))
                return;

            ver = topVer.incrementAndGet();
        }

        notifyOthers(GridEventType.EVT_NODE_LEFT, "Node left: ", ver);
    }

    private void notifyOthers(int type, String msg, long ver) {
        GridRichNode loc = localNode();

        for (GridKernal k : top())
            if (k != ctx.grid())
                k.context().event().record(new GridDiscoveryEvent(k.localNode(), msg + loc.id(), type, loc, ver));
    }

    public GridRichNode localNode() {
        return ctx.grid().localNode();
    }

    /** @return All nodes of the topology, the local one included. */
    public Collection<GridRichNode> allNodes() {
        Collection<GridRichNode> res = new ArrayList<>();

        for (GridKernal k : top())
            res.add(k.localNode());

        return res;
    }

    public Collection<GridRichNode> nodes() {
        return allNodes();
    }

    /** @return Nodes of the topology (the stand-in keeps no history: the current ones). */
    public Collection<GridNode> nodes(long topVer) {
        return new ArrayList<GridNode>(allNodes());
    }

    public Collection<GridRichNode> remoteNodes() {
        Collection<GridRichNode> res = new ArrayList<>();

        for (GridKernal k : top())
            if (k != ctx.grid())
                res.add(k.localNode());

        return res;
    }

    @Nullable public GridRichNode node(UUID id) {
        GridKernal k = kernal(id);

        return k == null ? null : k.localNode();
    }

    /** @return Kernal of the node with this id in the local topology, {@code null} if none. */
    @Nullable public GridKernal kernal(UUID id) {
        for (GridKernal k : top())
            if (k.localNode().id().equals(id))
                return k;

        return null;
    }

    /** @return Node of the ID as a rich node, or {@code null}. */
    @Nullable public GridRichNode richNode(UUID id) {
        return node(id);
    }

    /** @return Nodes that have the named cache. */
    public Collection<GridRichNode> cacheNodes(@Nullable String cacheName, long topVer) {
        Collection<GridRichNode> res = new ArrayList<>();

        for (GridKernal k : top())
            if (k.context().cache() != null && k.context().cache().cache(cacheName) != null)
                res.add(k.localNode());

        return res;
    }

    /** @return Future done (with the version) once the topology has reached the version. */
    public org.renvano.grid.GridFuture<Long> topologyFuture(final long topVer) {
        final org.renvano.grid.util.future.GridFutureAdapter<Long> fut =
            new org.renvano.grid.util.future.GridFutureAdapter<>();

        if (topologyVersion() >= topVer) {
            fut.onDone(topologyVersion());

            return fut;
        }

        final org.renvano.grid.GridLocalEventListener lsnr = new org.renvano.grid.GridLocalEventListener() {
            @Override public void onEvent(org.renvano.grid.GridEvent evt) {
                if (topologyVersion() >= topVer && fut.onDone(topologyVersion()))
                    ctx.event().removeLocalEventListener(this);
            }
        };

        ctx.event().addLocalEventListener(lsnr, GridEventType.EVT_NODE_JOINED, GridEventType.EVT_NODE_LEFT,
            GridEventType.EVT_NODE_FAILED);

        if (topologyVersion() >= topVer && fut.onDone(topologyVersion()))
            ctx.event().removeLocalEventListener(lsnr);

        return fut;
    }

    public boolean alive(UUID id) {
        return kernal(id) != null;
    }

    public boolean pingNode(UUID id) {
        return alive(id);
    }

    public long topologyVersion() {
        return topVer.get();
    }
}
