/* Stand-in for the grid kernel's projection: a dynamic view of some nodes of the topology. */
package org.renvano.grid;

import java.util.Collection;
import java.util.UUID;
import org.renvano.grid.compute.GridCompute;
import org.renvano.grid.lang.GridPredicate;
import org.jetbrains.annotations.Nullable;

public interface GridProjection {
    /** @return Nodes of this projection now. */
    public Collection<GridRichNode> nodes();

    @Nullable public GridRichNode node(UUID nid);

    public GridProjection forNode(GridNode node, GridNode... nodes);

    public GridProjection forNodes(Collection<? extends GridNode> nodes);

    public GridProjection forNodeId(UUID id, UUID... ids);

    public GridProjection forNodeIds(Collection<UUID> ids);

    public GridProjection forPredicate(GridPredicate<GridNode> p);

    public GridProjection forLocal();

    public GridProjection forRemotes();

    public GridProjection forAttribute(String name, @Nullable String val);

    /** Older name of {@link #forAttribute(String, String)}. */
    public GridProjection projectionForAttribute(String name, @Nullable String val);

    /** @return One projection per host of this projection's nodes. */
    public Collection<GridProjection> neighborhood();

    /** @return Compute facade running tasks on this projection's nodes. */
    public GridCompute compute();

    /** @return Grid this projection belongs to. */
    public Grid grid();
}
