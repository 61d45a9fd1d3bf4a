// Stand-in for the grid kernel's no-op authentication SPI: authenticates every subject, with all permissions.
package org.renvano.grid.spi.authentication.noop;

import org.renvano.grid.kernal.managers.security.GridAllowAllPermissionSet;
import org.renvano.grid.kernal.managers.security.GridSecuritySubjectAdapter;
import org.renvano.grid.security.GridSecuritySubject;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.authentication.GridAuthenticationContext;
import org.renvano.grid.spi.authentication.GridAuthenticationSpi;

/**
 * Authentication SPI that lets every subject in.
 */
public class GridNoopAuthenticationSpi implements GridAuthenticationSpi {
    /** {@inheritDoc} */
    @Override public String getName() {
        return getClass().getSimpleName();
    }

    /** {@inheritDoc} */
    @Override public void spiStart(String gridName) {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public void spiStop() {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public boolean supported(GridSecuritySubjectType subjType) {
        return true;
    }

    /** {@inheritDoc} */
    @Override public boolean authenticate(GridSecuritySubjectType subjType, byte[] subjId, Object creds) {
        return true;
    }

    /** {@inheritDoc} */
    @Override public boolean supported(org.renvano.grid.security.GridSecuritySubjectType subjType) {
        return true;
    }

    /** {@inheritDoc} */
    @Override public GridSecuritySubject authenticate(GridAuthenticationContext authCtx) {
        GridSecuritySubjectAdapter subj = new GridSecuritySubjectAdapter(authCtx.subjectType(), authCtx.subjectId());

        subj.address(authCtx.address());

        subj.permissions(new GridAllowAllPermissionSet());

        return subj;
    }
}
