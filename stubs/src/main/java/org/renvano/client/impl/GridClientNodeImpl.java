/* Stand-in for the grid client's node: a serializable snapshot of a node made by the node's server. */
package org.renvano.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.renvano.client.GridClientNode;
import org.renvano.client.GridClientNodeMetrics;
import org.jetbrains.annotations.Nullable;

public class GridClientNodeImpl implements GridClientNode, Serializable {
    private final UUID id;

    private final long order;

    private final Collection<String> tcpAddrs;

    private final HashMap<String, Object> attrs;

    private final GridClientNodeMetricsImpl metrics;

    public GridClientNodeImpl(UUID id, long order, Collection<String> tcpAddrs, Map<String, Object> attrs,
        GridClientNodeMetricsImpl metrics) {
        this.id = id;
        this.order = order;
        this.tcpAddrs = new ArrayList<>(tcpAddrs);
        this.attrs = new HashMap<>();
        this.metrics = metrics;

        for (Map.Entry<String, Object> e : attrs.entrySet())
            if (e.getValue() instanceof Serializable)
                this.attrs.put(e.getKey(), e.getValue());
    }

    @Override public UUID nodeId() {
        return id;
    }

    @Override public long order() {
        return order;
    }

    @Override public Collection<String> tcpAddresses() {
        return Collections.unmodifiableCollection(tcpAddrs);
    }

    @Override public Collection<String> jettyAddresses() {
        return Collections.emptyList();
    }

    @Override public Map<String, Object> attributes() {
        return Collections.unmodifiableMap(attrs);
    }

    @Nullable @Override public <T> T attribute(String name) {
        return (T)attrs.get(name);
    }

    @Override public GridClientNodeMetrics metrics() {
        return metrics;
    }

    @Override public boolean connectable() {
        return !tcpAddrs.isEmpty();
    }

    @Override public boolean equals(Object o) {
        return o instanceof GridClientNode && ((GridClientNode)o).nodeId().equals(id);
    }

    @Override public int hashCode() {
        return id.hashCode();
    }

    @Override public String toString() {
        return "GridClientNode [id=" + id + ", tcpAddrs=" + tcpAddrs + ']';
    }
}
