// Stand-in for the grid kernel's allow-all permission set: names nothing and allows every operation.
package org.renvano.grid.kernal.managers.security;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.renvano.grid.security.GridSecurityPermission;
import org.renvano.grid.security.GridSecurityPermissionSet;

/**
 * Permission set that allows all operations.
 */
public class GridAllowAllPermissionSet implements GridSecurityPermissionSet {
    /** {@inheritDoc} */
    @Override public boolean defaultAllowAll() {
        return true;
    }

    /** {@inheritDoc} */
    @Override public Map<String, Collection<GridSecurityPermission>> taskPermissions() {
        return Collections.emptyMap();
    }

    /** {@inheritDoc} */
    @Override public Map<String, Collection<GridSecurityPermission>> cachePermissions() {
        return Collections.emptyMap();
    }
}
