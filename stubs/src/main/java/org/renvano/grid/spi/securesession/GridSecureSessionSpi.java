// Stand-in for the grid kernel's secure session SPI: issues and checks the session tokens of authenticated subjects.
package org.renvano.grid.spi.securesession;

import org.renvano.grid.GridException;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.GridSpi;
import org.jetbrains.annotations.Nullable;

/**
 * Secure session SPI.
 */
public interface GridSecureSessionSpi extends GridSpi {
    /**
     * @param subjType Subject type.
     * @return {@code True} if this SPI handles sessions of that subject type.
     */
    public boolean supported(GridSecuritySubjectType subjType);

    /**
     * @param subjType Subject type.
     * @param subjId Subject ID.
     * @param tok Session token, {@code null} to issue a new one.
     * @param params Parameters.
     * @return Token to use next, or {@code null} if the given token is not valid for the subject.
     * @throws GridException If failed.
     */
    @Nullable public byte[] validate(GridSecuritySubjectType subjType, byte[] subjId, @Nullable byte[] tok,
        @Nullable Object params) throws GridException;
}
