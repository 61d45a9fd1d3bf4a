// Stand-in for the grid kernel's security subject: an authenticated node or client with its permissions.
package org.renvano.grid.security;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Security subject.
 */
public interface GridSecuritySubject extends Serializable {
    /**
     * @return Subject ID.
     */
    public UUID id();

    /**
     * @return Subject type.
     */
    public GridSecuritySubjectType type();

    /**
     * @return Login or {@code null} if the subject has none.
     */
    public Object login();

    /**
     * @return Subject address.
     */
    public InetSocketAddress address();

    /**
     * @return Subject permissions.
     */
    public GridSecurityPermissionSet permissions();
}
