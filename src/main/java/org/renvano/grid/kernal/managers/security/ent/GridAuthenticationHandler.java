package org.renvano.grid.kernal.managers.security.ent;

import org.renvano.grid.GridException;
import org.renvano.grid.security.GridSecuritySubject;
import org.renvano.grid.spi.authentication.GridAuthenticationContext;
import org.renvano.grid.spi.authentication.GridAuthenticationSpi;

/**
 * Authenticates subjects using the configured authentication SPIs.
 *
 */
public class GridAuthenticationHandler {
    /** */
    private GridAuthenticationSpi[] spis;

    /**
     * @param spis SPIs.
     */
    public GridAuthenticationHandler(GridAuthenticationSpi[] spis) {
        this.spis = spis;
    }

    /**
     * @param authCtx Authentication context.
     * @throws GridException If authentication failed.
     * @return Security subject.
     */
    public GridSecuritySubject authenticate(GridAuthenticationContext authCtx) throws GridException {
        for (GridAuthenticationSpi spi : spis) {
            if (spi.supported(authCtx.subjectType()))
                return spi.authenticate(authCtx);
        }

        throw new GridException("Failed to find authentication SPI.");
    }

    /**
     * @return Whether security enabled.
     */
    public boolean securityEnabled() {
        return true;
    }
}
