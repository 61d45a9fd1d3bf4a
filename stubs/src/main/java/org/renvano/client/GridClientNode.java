/* Stand-in for the grid client's view of a grid node. */
package org.renvano.client;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface GridClientNode {
    public UUID nodeId();

    public long order();

    /** @return Addresses on which the node answers clients. */
    public Collection<String> tcpAddresses();

    /** @return HTTP addresses (none in this stand-in). */
    public Collection<String> jettyAddresses();

    public Map<String, Object> attributes();

    @Nullable public <T> T attribute(String name);

    public GridClientNodeMetrics metrics();

    /** @return {@code True} if the client can send calls to this node. */
    public boolean connectable();
}
