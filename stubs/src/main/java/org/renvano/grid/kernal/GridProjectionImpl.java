/*
 * Stand-in for the grid kernel's projection: the nodes of the local topology that pass a filter, read anew each time.
 * Daemon nodes (a console's own node) are not part of projections, but for their own forLocal().
 */
package org.renvano.grid.kernal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.renvano.grid.Grid;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridProjection;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.compute.GridCompute;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.util.GridUtils;
import org.renvano.grid.util.lang.GridFunc;
import org.jetbrains.annotations.Nullable;

public class GridProjectionImpl implements GridProjection {
    protected final GridKernal grid;

    /** Filter, {@code null} for all nodes. */
    private final GridPredicate<GridNode> p;

    /** Whether daemon nodes pass. */
    private final boolean daemons;

    public GridProjectionImpl(GridKernal grid, @Nullable GridPredicate<GridNode> p) {
        this(grid, p, false);
    }

    private GridProjectionImpl(GridKernal grid, @Nullable GridPredicate<GridNode> p, boolean daemons) {
        this.grid = grid;
        this.p = p;
        this.daemons = daemons;
    }

    /** Projection of all nodes, for the grid itself. */
    GridProjectionImpl() {
        grid = (GridKernal)this;
        p = null;
        daemons = false;
    }

    @Override public Collection<GridRichNode> nodes() {
        Collection<GridRichNode> res = new ArrayList<>();

        for (GridRichNode n : grid.context().discovery().allNodes())
            if ((daemons || !n.isDaemon()) && (p == null || p.apply(n)))
                res.add(n);

        return res;
    }

    @Nullable @Override public GridRichNode node(UUID nid) {
        for (GridRichNode n : nodes())
            if (n.id().equals(nid))
                return n;

        return null;
    }

    /** @return Projection of the nodes of this one that also pass the filter. */
    @Override public GridProjection forPredicate(final GridPredicate<GridNode> p2) {
        final GridPredicate<GridNode> p1 = p;

        return new GridProjectionImpl(grid, new GridPredicate<GridNode>() {
            @Override public boolean apply(GridNode n) {
                return (p1 == null || p1.apply(n)) && p2.apply(n);
            }
        });
    }

    @Override public GridProjection forNode(GridNode node, GridNode... nodes) {
        Collection<GridNode> c = new ArrayList<>(Arrays.asList(nodes));

        c.add(node);

        return forNodes(c);
    }

    @Override public GridProjection forNodes(Collection<? extends GridNode> nodes) {
        Set<UUID> ids = new HashSet<>();

        for (GridNode n : nodes)
            ids.add(n.id());

        return forNodeIds(ids);
    }

    @Override public GridProjection forNodeId(UUID id, UUID... ids) {
        Set<UUID> c = new HashSet<>(Arrays.asList(ids));

        c.add(id);

        return forNodeIds(c);
    }

    @Override public GridProjection forNodeIds(Collection<UUID> ids) {
        final Set<UUID> ids0 = new HashSet<>(ids);

        return forPredicate(new GridPredicate<GridNode>() {
            @Override public boolean apply(GridNode n) {
                return ids0.contains(n.id());
            }
        });
    }

    @Override public GridProjection forLocal() {
        final UUID locId = grid.localNode().id();

        return new GridProjectionImpl(grid, new GridPredicate<GridNode>() {
            @Override public boolean apply(GridNode n) {
                return n.id().equals(locId);
            }
        }, true);
    }

    @Override public GridProjection forRemotes() {
        final UUID locId = grid.localNode().id();

        return forPredicate(new GridPredicate<GridNode>() {
            @Override public boolean apply(GridNode n) {
                return !n.id().equals(locId);
            }
        });
    }

    @Override public GridProjection forAttribute(final String name, @Nullable final String val) {
        return forPredicate(new GridPredicate<GridNode>() {
            @Override public boolean apply(GridNode n) {
                Object v = n.attribute(name);

                return val == null ? v != null : val.equals(v);
            }
        });
    }

    @Override public GridProjection projectionForAttribute(String name, @Nullable String val) {
        return forAttribute(name, val);
    }

    @Override public Collection<GridProjection> neighborhood() {
        Collection<GridProjection> res = new ArrayList<>();

        for (Collection<GridNode> hood : GridUtils.neighborhood(nodes()).values())
            res.add(forNodes(hood));

        return res;
    }

    @Override public GridCompute compute() {
        return new GridComputeImpl(this, 0, null);
    }

    @Override public Grid grid() {
        return grid;
    }

    @Override public String toString() {
        return "GridProjection [nodes=" + nodes() + ']';
    }
}
