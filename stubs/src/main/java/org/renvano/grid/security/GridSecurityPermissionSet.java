// Stand-in for the grid kernel's security permission set: the permissions a subject holds, by cache name and by
// task name, and whether what is not named is allowed.
package org.renvano.grid.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Security permission set.
 */
public interface GridSecurityPermissionSet extends Serializable {
    /**
     * @return {@code True} if an operation on a cache or task that the set does not name is allowed.
     */
    public boolean defaultAllowAll();

    /**
     * @return Permissions by task name.
     */
    public Map<String, Collection<GridSecurityPermission>> taskPermissions();

    /**
     * @return Permissions by cache name.
     */
    public Map<String, Collection<GridSecurityPermission>> cachePermissions();
}
