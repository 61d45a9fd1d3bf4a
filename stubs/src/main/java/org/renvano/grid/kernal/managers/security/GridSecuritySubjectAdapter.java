// Stand-in for the grid kernel's security subject implementation: a node or client with its login, address and
// permissions.
package org.renvano.grid.kernal.managers.security;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.renvano.grid.security.GridSecurityPermissionSet;
import org.renvano.grid.security.GridSecuritySubject;
import org.renvano.grid.security.GridSecuritySubjectType;

/**
 * Security subject adapter.
 */
public class GridSecuritySubjectAdapter implements GridSecuritySubject {
    /** Type. */
    private final GridSecuritySubjectType type;

    /** ID. */
    private final UUID id;

    /** Login. */
    private Object login;

    /** Address. */
    private InetSocketAddress addr;

    /** Permissions. */
    private GridSecurityPermissionSet perms;

    /**
     * @param type Subject type.
     * @param id Subject ID.
     */
    public GridSecuritySubjectAdapter(GridSecuritySubjectType type, UUID id) {
        this.type = type;
        this.id = id;
    }

    /** {@inheritDoc} */
    @Override public UUID id() {
        return id;
    }

    /** {@inheritDoc} */
    @Override public GridSecuritySubjectType type() {
        return type;
    }

    /** {@inheritDoc} */
    @Override public Object login() {
        return login;
    }

    /**
     * @param login Login.
     */
    public void login(Object login) {
        this.login = login;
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

    /** {@inheritDoc} */
    @Override public GridSecurityPermissionSet permissions() {
        return perms;
    }

    /**
     * @param perms Permissions.
     */
    public void permissions(GridSecurityPermissionSet perms) {
        this.perms = perms;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridSecuritySubject [type=" + type + ", id=" + id + ", login=" + login + ", addr=" + addr + ']';
    }
}
