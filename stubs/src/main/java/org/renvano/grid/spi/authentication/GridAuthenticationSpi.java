// Stand-in for the grid kernel's authentication SPI: the service the authentication manager (older generation,
// subject as bytes) and the security manager (newer generation, authentication context) hand their checks to.
package org.renvano.grid.spi.authentication;

import org.renvano.grid.GridException;
import org.renvano.grid.security.GridSecuritySubject;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.GridSpi;
import org.jetbrains.annotations.Nullable;

/**
 * Authentication SPI.
 */
public interface GridAuthenticationSpi extends GridSpi {
    /**
     * @param subjType Subject type.
     * @return {@code True} if this SPI authenticates that subject type.
     */
    public boolean supported(GridSecuritySubjectType subjType);

    /**
     * @param subjType Subject type.
     * @param subjId Subject ID.
     * @param creds Credentials.
     * @return {@code True} if the subject is authenticated.
     * @throws GridException If failed.
     */
    public boolean authenticate(GridSecuritySubjectType subjType, byte[] subjId, @Nullable Object creds)
        throws GridException;

    /**
     * @param subjType Subject type.
     * @return {@code True} if this SPI authenticates that subject type.
     */
    public boolean supported(org.renvano.grid.security.GridSecuritySubjectType subjType);

    /**
     * @param authCtx Authentication context.
     * @return Authenticated subject, or {@code null} if the subject was refused.
     * @throws GridException If failed.
     */
    @Nullable public GridSecuritySubject authenticate(GridAuthenticationContext authCtx) throws GridException;
}
