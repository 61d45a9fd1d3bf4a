// Stand-in for the grid kernel's authentication manager interface (older security generation).
package org.renvano.grid.kernal.managers.authentication;

import java.util.Map;
import java.util.UUID;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.GridComponent;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.jetbrains.annotations.Nullable;

/**
 * Authentication manager.
 */
public interface GridAuthenticationManager extends GridComponent {
    /**
     * @return {@code True} if security is enabled.
     */
    public boolean securityEnabled();

    /**
     * @param nodeId Joining node ID.
     * @param attrs Joining node attributes.
     * @return {@code True} if the node is authenticated.
     * @throws GridException If failed.
     */
    public boolean authenticateNode(UUID nodeId, Map<String, Object> attrs) throws GridException;

    /**
     * @param subjType Subject type.
     * @param subjId Subject ID.
     * @param creds Credentials.
     * @return {@code True} if the subject is authenticated.
     * @throws GridException If failed.
     */
    public boolean authenticate(GridSecuritySubjectType subjType, byte[] subjId, @Nullable Object creds)
        throws GridException;
}
