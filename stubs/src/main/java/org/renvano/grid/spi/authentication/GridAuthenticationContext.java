// Stand-in for the grid kernel's authentication context: who asks to be authenticated, from where, with what.
package org.renvano.grid.spi.authentication;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.renvano.grid.security.GridSecurityCredentials;
import org.renvano.grid.security.GridSecuritySubjectType;

/**
 * Authentication context.
 */
public interface GridAuthenticationContext {
    /**
     * @return Subject type.
     */
    public GridSecuritySubjectType subjectType();

    /**
     * @return Subject ID.
     */
    public UUID subjectId();

    /**
     * @return Credentials.
     */
    public GridSecurityCredentials credentials();

    /**
     * @return Subject address.
     */
    public InetSocketAddress address();
}
