// Stand-in for the grid kernel's security manager interface (newer security generation): authentication of nodes and clients
// and authorization of cache and task operations.
package org.renvano.grid.kernal.managers.security;

import java.util.Collection;
import java.util.UUID;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.GridComponent;
import org.renvano.grid.GridNode;
import org.renvano.grid.security.GridSecurityCredentials;
import org.renvano.grid.security.GridSecurityException;
import org.renvano.grid.security.GridSecurityPermission;
import org.renvano.grid.security.GridSecuritySubject;
import org.renvano.grid.spi.authentication.GridAuthenticationContext;
import org.jetbrains.annotations.Nullable;

/**
 * Security manager.
 */
public interface GridSecurityManager extends GridComponent {
    /**
     * @return {@code True} if security is enabled.
     */
    public boolean securityEnabled();

    /**
     * @param node Joining node.
     * @param cred Its credentials.
     * @return Security context, or {@code null} if the node was refused.
     * @throws GridException If failed.
     */
    @Nullable public GridSecurityContext authenticateNode(GridNode node, GridSecurityCredentials cred)
        throws GridException;

    /**
     * @param authCtx Authentication context.
     * @return Security context, or {@code null} if the subject was refused.
     * @throws GridException If failed.
     */
    @Nullable public GridSecurityContext authenticate(GridAuthenticationContext authCtx) throws GridException;

    /**
     * @return Subjects of the nodes in the topology.
     * @throws GridException If failed.
     */
    public Collection<GridSecuritySubject> authenticatedNodes() throws GridException;

    /**
     * @param nodeId Node ID.
     * @return Subject of that node or {@code null} if it is not in the topology.
     * @throws GridException If failed.
     */
    @Nullable public GridSecuritySubject authenticatedNode(UUID nodeId) throws GridException;

    /**
     * @param name Cache or task name.
     * @param perm Permission.
     * @param securityCtx Security context, {@code null} for the local node's.
     * @throws GridSecurityException If the operation is not allowed.
     */
    public void authorize(String name, GridSecurityPermission perm, @Nullable GridSecurityContext securityCtx)
        throws GridSecurityException;
}
