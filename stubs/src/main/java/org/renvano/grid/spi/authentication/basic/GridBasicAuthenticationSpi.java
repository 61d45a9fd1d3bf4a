// Stand-in for an authentication SPI of the grid kernel: checks a subject's login and password against the
// users set in the node's Spring XML configuration, and gives it the permissions configured for its login.
package org.renvano.grid.spi.authentication.basic;

import java.util.Collections;
import java.util.Map;

import org.renvano.grid.kernal.managers.security.GridSecuritySubjectAdapter;
import org.renvano.grid.security.GridSecurityCredentials;
import org.renvano.grid.security.GridSecurityPermissionSet;
import org.renvano.grid.security.GridSecuritySubject;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.authentication.GridAuthenticationContext;
import org.renvano.grid.spi.authentication.GridAuthenticationSpi;
import org.renvano.grid.util.GridUtils;

/**
 * Authentication SPI that checks logins and passwords from the configuration.
 */
public class GridBasicAuthenticationSpi implements GridAuthenticationSpi {
    /** Passwords by login. */
    private Map<String, String> users = Collections.emptyMap();

    /** Permissions by login. */
    private Map<String, GridSecurityPermissionSet> perms = Collections.emptyMap();

    /**
     * @param users Passwords by login.
     */
    public void setUsers(Map<String, String> users) {
        this.users = users;
    }

    /**
     * @param perms Permissions by login; a login with none may do nothing.
     */
    public void setPermissions(Map<String, GridSecurityPermissionSet> perms) {
        this.perms = perms;
    }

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
        // A joining node hands its attributes in, a client its credentials.
        if (creds instanceof Map)
            creds = ((Map<?, ?>)creds).get(GridUtils.ATTR_SECURITY_CREDENTIALS);

        return creds instanceof GridSecurityCredentials && valid((GridSecurityCredentials)creds);
    }

    /** {@inheritDoc} */
    @Override public boolean supported(org.renvano.grid.security.GridSecuritySubjectType subjType) {
        return true;
    }

    /** {@inheritDoc} */
    @Override public GridSecuritySubject authenticate(GridAuthenticationContext authCtx) {
        GridSecurityCredentials creds = authCtx.credentials();

        if (creds == null || !valid(creds))
            return null;

        GridSecuritySubjectAdapter subj = new GridSecuritySubjectAdapter(authCtx.subjectType(), authCtx.subjectId());

        subj.login(creds.getLogin());

        subj.address(authCtx.address());

        GridSecurityPermissionSet set = perms.get(String.valueOf(creds.getLogin()));

        subj.permissions(set != null ? set : new GridBasicPermissionSet());

        return subj;
    }

    /**
     * @param creds Credentials.
     * @return {@code True} if the login is configured with that password.
     */
    private boolean valid(GridSecurityCredentials creds) {
        String pwd = users.get(String.valueOf(creds.getLogin()));

        return pwd != null && pwd.equals(String.valueOf(creds.getPassword()));
    }
}
