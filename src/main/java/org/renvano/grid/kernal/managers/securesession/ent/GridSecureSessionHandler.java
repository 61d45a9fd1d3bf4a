package org.renvano.grid.kernal.managers.securesession.ent;

import org.renvano.grid.GridException;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.securesession.GridSecureSessionSpi;
import org.jetbrains.annotations.Nullable;

/**
 * Enterprise edition secure session handler.
 */
public class GridSecureSessionHandler {
    /** */
    private GridSecureSessionSpi[] proxies;

    /**
     * @param proxies  Proxies.
     */
    public GridSecureSessionHandler(GridSecureSessionSpi[] proxies) {
        this.proxies = proxies;
    }

    /**
     * @param subjType Subject type.
     * @param subjId Subject ID.
     * @param tok Token.
     * @param params Parameters.
     * @return New security session token.
     * @throws GridException If failed.
     */
    public byte[] validate(GridSecuritySubjectType subjType, byte[] subjId, @Nullable byte[] tok,
        @Nullable Object params) throws GridException {
        // The first SPI in array order that supports the subject type decides, and its token is
        // returned as is; later SPIs are never consulted.
        for (GridSecureSessionSpi spi : proxies) {
            if (spi.supported(subjType))
                return spi.validate(subjType, subjId, tok, params);
        }

        // Reached when no SPI supports the subject type, including when the array is empty.
        throw new GridException("Failed to find secure session SPI.");
    }

    /**
     * @return {@code True} if security is enabled.
     */
    public boolean securityEnabled() {
        // This handler always reports security as enabled.
        return true;
    }
}
