/* Stand-in for the grid kernel's node: id, join order, attributes, loopback addresses, JVM metrics. */
package org.renvano.grid.kernal;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import org.renvano.grid.Grid;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridNodeMetrics;
import org.renvano.grid.GridProjection;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.compute.GridCompute;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.product.GridProductVersion;
import org.jetbrains.annotations.Nullable;

public class GridNodeImpl implements GridRichNode {
    private final GridKernal grid;

    private final UUID id;

    private final Map<String, Object> attrs;

    private final GridNodeMetrics metrics;

    private volatile long order;

    GridNodeImpl(GridKernal grid, UUID id, Map<String, Object> attrs) {
        this.grid = grid;
        this.id = id;
        this.attrs = attrs;

        metrics = new GridNodeMetricsImpl(System.currentTimeMillis());
    }

    void order(long order) {
        this.order = order;
    }

    /** @return Projection of this node alone. */
    private GridProjection self() {
        return grid.forNodeIds(Collections.singleton(id));
    }

    @Override public UUID id() {
        return id;
    }

    @Override public String id8() {
        return id.toString().substring(0, 8).toUpperCase();
    }

    @Override public long order() {
        return order;
    }

    @Nullable @Override public <T> T attribute(String name) {
        return (T)attrs.get(name);
    }

    @Override public Map<String, Object> attributes() {
        return Collections.unmodifiableMap(attrs);
    }

    /**
     * This stub gives only the loopback address, whatever interfaces the host has, and addresses()
     * gives the same, where a node of the library reports the addresses it can be reached on.
     */
    @Override public Collection<String> internalAddresses() {
        return Arrays.asList("127.0.0.1");
    }

    @Override public Collection<String> externalAddresses() {
        return Collections.emptyList();
    }

    @Override public Collection<String> addresses() {
        return internalAddresses();
    }

    /**
     * Always localhost in this stub, where a node of the library reports the names of the host it
     * runs on.
     */
    @Override public Collection<String> hostNames() {
        return Arrays.asList("localhost");
    }

    @Override public GridNodeMetrics metrics() {
        return metrics;
    }

    @Override public GridProductVersion version() {
        return grid.product().version();
    }

    @Override public boolean isDaemon() {
        return grid.configuration().isDaemon();
    }

    @Override public Collection<GridRichNode> nodes() {
        return self().nodes();
    }

    @Nullable @Override public GridRichNode node(UUID nid) {
        return self().node(nid);
    }

    @Override public GridProjection forNode(GridNode node, GridNode... nodes) {
        return self().forNode(node, nodes);
    }

    @Override public GridProjection forNodes(Collection<? extends GridNode> nodes) {
        return self().forNodes(nodes);
    }

    @Override public GridProjection forNodeId(UUID id, UUID... ids) {
        return self().forNodeId(id, ids);
    }

    @Override public GridProjection forNodeIds(Collection<UUID> ids) {
        return self().forNodeIds(ids);
    }

    @Override public GridProjection forPredicate(GridPredicate<GridNode> p) {
        return self().forPredicate(p);
    }

    @Override public GridProjection forLocal() {
        return self().forLocal();
    }

    @Override public GridProjection forRemotes() {
        return self().forRemotes();
    }

    @Override public GridProjection forAttribute(String name, @Nullable String val) {
        return self().forAttribute(name, val);
    }

    @Override public GridProjection projectionForAttribute(String name, @Nullable String val) {
        return self().forAttribute(name, val);
    }

    @Override public Collection<GridProjection> neighborhood() {
        return self().neighborhood();
    }

    @Override public GridCompute compute() {
        return self().compute();
    }

    @Override public Grid grid() {
        return grid;
    }

    @Override public boolean equals(Object o) {
        return o instanceof GridNode && ((GridNode)o).id().equals(id);
    }

    @Override public int hashCode() {
        return id.hashCode();
    }

    @Override public String toString() {
        return "GridNode [id=" + id + ", order=" + order + ", gridName=" + grid.name() + ']';
    }
}
