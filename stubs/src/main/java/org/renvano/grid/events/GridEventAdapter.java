/* Stand-in for the grid kernel's base event: id, node, type, message, time. */
package org.renvano.grid.events;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridUuid;
import org.renvano.grid.GridEventType;

public class GridEventAdapter implements GridEvent {
    private static final AtomicLong ordGen = new AtomicLong();

    private final GridUuid id = GridUuid.randomUuid();

    private final long locId = ordGen.incrementAndGet();

    private final long tstamp = System.currentTimeMillis();

    private UUID nodeId;

    private GridNode node;

    private String msg;

    private int type;

    public GridEventAdapter() {
        // No-op.
    }

    public GridEventAdapter(GridNode node, String msg, int type) {
        this.node = node;
        this.nodeId = node == null ? null : node.id();
        this.msg = msg;
        this.type = type;
    }

    public GridEventAdapter(UUID nodeId, String msg, int type) {
        this.nodeId = nodeId;
        this.msg = msg;
        this.type = type;
    }

    @Override public GridUuid id() {
        return id;
    }

    @Override public long localOrder() {
        return locId;
    }

    @Override public UUID nodeId() {
        return nodeId;
    }

    @Override public GridNode node() {
        return node;
    }

    /** Sets the node of the event. */
    public void node(GridNode node) {
        this.node = node;
        this.nodeId = node.id();
    }

    @Override public String message() {
        return msg;
    }

    public void message(String msg) {
        this.msg = msg;
    }

    @Override public int type() {
        return type;
    }

    public void type(int type) {
        this.type = type;
    }

    @Override public String name() {
        return GridEventType.name(type);
    }

    @Override public long timestamp() {
        return tstamp;
    }

    @Override public String shortDisplay() {
        return name() + ": " + msg;
    }

    @Override public int compareTo(org.renvano.grid.GridEvent o) {
        return Long.compare(locId, o.localOrder());
    }

    @Override public String toString() {
        return getClass().getSimpleName() + " [name=" + name() + ", nodeId=" + nodeId + ", msg=" + msg + ']';
    }
}
