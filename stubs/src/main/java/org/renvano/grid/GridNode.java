/* Stand-in for the grid kernel's node: one node started in this JVM by the stand-in kernel. */
package org.renvano.grid;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface GridNode {
    public UUID id();

    /** @return Id of this node formatted as 8 chars, as logs show it. */
    public String id8();

    public long order();

    @Nullable public <T> T attribute(String name);

    public Map<String, Object> attributes();

    public Collection<String> internalAddresses();

    public Collection<String> externalAddresses();

    public Collection<String> hostNames();

    /** @return Internal and external addresses. */
    public Collection<String> addresses();

    public GridNodeMetrics metrics();

    /** @return Product version the node runs. */
    public org.renvano.grid.product.GridProductVersion version();

    public boolean isDaemon();
}
