// Stand-in for the grid kernel's authentication context implementation.
package org.renvano.grid.spi.authentication;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.renvano.grid.security.GridSecurityCredentials;
import org.renvano.grid.security.GridSecuritySubjectType;

/**
 * Authentication context adapter.
 */
public class GridAuthenticationContextAdapter implements GridAuthenticationContext {
    /** */
    private GridSecuritySubjectType subjType;

    /** */
    private UUID subjId;

    /** */
    private GridSecurityCredentials creds;

    /** */
    private InetSocketAddress addr;

    /** {@inheritDoc} */
    @Override public GridSecuritySubjectType subjectType() {
        return subjType;
    }

    /**
     * @param subjType Subject type.
     */
    public void subjectType(GridSecuritySubjectType subjType) {
        this.subjType = subjType;
    }

    /** {@inheritDoc} */
    @Override public UUID subjectId() {
        return subjId;
    }

    /**
     * @param subjId Subject ID.
     */
    public void subjectId(UUID subjId) {
        this.subjId = subjId;
    }

    /** {@inheritDoc} */
    @Override public GridSecurityCredentials credentials() {
        return creds;
    }

    /**
     * @param creds Credentials.
     */
    public void credentials(GridSecurityCredentials creds) {
        this.creds = creds;
    }

    /** {@inheritDoc} */
    @Override public InetSocketAddress address() {
        return addr;
    }

    /**
     * @param addr Address.
     */
    public void address(InetSocketAddress addr) {
        this.addr = addr;
    }
}
