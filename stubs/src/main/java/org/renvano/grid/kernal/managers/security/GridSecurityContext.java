// Stand-in for the grid kernel's security context: an authenticated subject and the check of its permissions.
package org.renvano.grid.kernal.managers.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.renvano.grid.security.GridSecurityPermission;
import org.renvano.grid.security.GridSecurityPermissionSet;
import org.renvano.grid.security.GridSecuritySubject;

/**
 * Security context.
 */
public class GridSecurityContext implements Serializable {
    /** Subject. */
    private final GridSecuritySubject subj;

    /**
     * @param subj Subject.
     */
    public GridSecurityContext(GridSecuritySubject subj) {
        this.subj = subj;
    }

    /**
     * @return Subject.
     */
    public GridSecuritySubject subject() {
        return subj;
    }

    /**
     * @param cacheName Cache name.
     * @param perm Permission.
     * @return {@code True} if the subject may do the operation on the cache.
     */
    public boolean cacheOperationAllowed(String cacheName, GridSecurityPermission perm) {
        return allowed(subj.permissions().cachePermissions(), cacheName, perm);
    }

    /**
     * @param taskName Task name.
     * @param perm Permission.
     * @return {@code True} if the subject may do the operation on the task.
     */
    public boolean taskOperationAllowed(String taskName, GridSecurityPermission perm) {
        return allowed(subj.permissions().taskPermissions(), taskName, perm);
    }

    /**
     * @param perms Permissions by name.
     * @param name Name.
     * @param perm Permission.
     * @return {@code True} if allowed.
     */
    private boolean allowed(Map<String, Collection<GridSecurityPermission>> perms, String name,
        GridSecurityPermission perm) {
        GridSecurityPermissionSet set = subj.permissions();

        Collection<GridSecurityPermission> named = perms == null ? null : perms.get(name);

        return named == null ? set.defaultAllowAll() : named.contains(perm);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridSecurityContext [subj=" + subj + ']';
    }
}
