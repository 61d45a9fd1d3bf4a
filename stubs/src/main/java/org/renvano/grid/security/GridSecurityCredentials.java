// Stand-in for the grid kernel's security credentials: a login and a password, set as a plain bean in a node's
// Spring XML configuration.
package org.renvano.grid.security;

import java.io.Serializable;

/**
 * Security credentials.
 */
public class GridSecurityCredentials implements Serializable {
    /** Login. */
    private Object login;

    /** Password. */
    private Object password;

    /** */
    public GridSecurityCredentials() {
        // No-op.
    }

    /**
     * @param login Login.
     * @param password Password.
     */
    public GridSecurityCredentials(Object login, Object password) {
        this.login = login;
        this.password = password;
    }

    /** @return Login. */
    public Object getLogin() {
        return login;
    }

    /** @param login Login. */
    public void setLogin(Object login) {
        this.login = login;
    }

    /** @return Password. */
    public Object getPassword() {
        return password;
    }

    /** @param password Password. */
    public void setPassword(Object password) {
        this.password = password;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridSecurityCredentials [login=" + login + ']';
    }
}
