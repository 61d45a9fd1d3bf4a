/* Stand-in for the grid client's compute facade: nodes of the topology and tasks sent to them. */
package org.renvano.client;

import java.util.Collection;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface GridClientCompute {
    /** @return Nodes of this projection, as the node last told. */
    public Collection<GridClientNode> nodes() throws GridClientException;

    @Nullable public GridClientNode node(UUID id) throws GridClientException;

    /** @return Projection of these nodes. */
    public GridClientCompute projection(Collection<GridClientNode> nodes) throws GridClientException;

    /** Runs the task of this class name on the projection's nodes and returns its result. */
    public <R> R execute(String taskName, @Nullable Object taskArg) throws GridClientException;

    public <R> GridClientFuture<R> executeAsync(String taskName, @Nullable Object taskArg)
        throws GridClientException;
}
