package org.renvano.grid.kernal.managers.authentication.ent;

import org.renvano.grid.GridException;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.authentication.GridAuthenticationSpi;
import org.jetbrains.annotations.Nullable;

/**
 * Enterprise edition authentication handler.
 */
public class GridAuthenticationHandler {
    /** */
    private GridAuthenticationSpi[] spis;

    /**
     * @param spis  Proxies.
     */
    public GridAuthenticationHandler(GridAuthenticationSpi[] spis) {
        this.spis = spis;
    }

    /**
     * @param subjType Subject type.
     * @param subjId Subject ID.
     * @param creds Credentials.
     * @return {@code True} if authentication succeeded, {@code false} otherwise.
     * @throws GridException If failed.
     */
    public boolean authenticate(GridSecuritySubjectType subjType, byte[] subjId, @Nullable Object creds)
        throws GridException {
        // The first SPI in array order whose supported() accepts the subject type decides the
        // result, even when it returns false; later SPIs are never consulted.
        for (GridAuthenticationSpi spi : spis) {
            if (spi.supported(subjType))
                return spi.authenticate(subjType, subjId, creds);
        }

        // Reached when no SPI supports the subject type, including when the array is empty.
        throw new GridException("Failed to find authentication SPI.");
    }

    /**
     * @return {@code True} if security is enabled.
     */
    public boolean securityEnabled() {
        // This handler always reports security as enabled.
        return true;
    }
}
