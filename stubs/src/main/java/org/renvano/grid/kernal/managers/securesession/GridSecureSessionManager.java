// Stand-in for the grid kernel's secure session manager interface (older security generation).
package org.renvano.grid.kernal.managers.securesession;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.GridComponent;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.jetbrains.annotations.Nullable;

/**
 * Secure session manager.
 */
public interface GridSecureSessionManager extends GridComponent {
    /**
     * @return {@code True} if security is enabled.
     */
    public boolean securityEnabled();

    /**
     * @param subjType Subject type.
     * @param subjId Subject ID.
     * @param tok Session token, {@code null} to issue a new one.
     * @param params Parameters.
     * @return Session token to use next, or {@code null} if the token was refused.
     * @throws GridException If failed.
     */
    @Nullable public byte[] validate(GridSecuritySubjectType subjType, byte[] subjId, @Nullable byte[] tok,
        @Nullable Object params) throws GridException;
}
