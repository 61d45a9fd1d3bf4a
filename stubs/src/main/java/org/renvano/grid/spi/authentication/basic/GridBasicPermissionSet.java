// Stand-in for a permission set of the grid kernel, as a plain bean for a node's Spring XML configuration:
// permissions by cache name and by task name, and whether what is not named is allowed (default: not).
package org.renvano.grid.spi.authentication.basic;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.renvano.grid.security.GridSecurityPermission;
import org.renvano.grid.security.GridSecurityPermissionSet;

/**
 * Permission set configured as a bean.
 */
public class GridBasicPermissionSet implements GridSecurityPermissionSet {
    /** */
    private boolean dfltAllowAll;

    /** */
    private Map<String, Collection<GridSecurityPermission>> taskPerms = Collections.emptyMap();

    /** */
    private Map<String, Collection<GridSecurityPermission>> cachePerms = Collections.emptyMap();

    /** {@inheritDoc} */
    @Override public boolean defaultAllowAll() {
        return dfltAllowAll;
    }

    /**
     * @param dfltAllowAll Whether operations on caches and tasks that the set does not name are allowed.
     */
    public void setDefaultAllowAll(boolean dfltAllowAll) {
        this.dfltAllowAll = dfltAllowAll;
    }

    /** {@inheritDoc} */
    @Override public Map<String, Collection<GridSecurityPermission>> taskPermissions() {
        return taskPerms;
    }

    /**
     * @param taskPerms Permissions by task name.
     */
    public void setTaskPermissions(Map<String, Collection<GridSecurityPermission>> taskPerms) {
        this.taskPerms = taskPerms;
    }

    /** {@inheritDoc} */
    @Override public Map<String, Collection<GridSecurityPermission>> cachePermissions() {
        return cachePerms;
    }

    /**
     * @param cachePerms Permissions by cache name.
     */
    public void setCachePermissions(Map<String, Collection<GridSecurityPermission>> cachePerms) {
        this.cachePerms = cachePerms;
    }
}
