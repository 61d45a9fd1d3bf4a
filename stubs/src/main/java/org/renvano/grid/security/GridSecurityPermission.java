// Stand-in for the grid kernel's security permission: the operations the security manager authorizes.
package org.renvano.grid.security;

/**
 * Security permission.
 */
public enum GridSecurityPermission {
    /** Cache read. */
    CACHE_READ,

    /** Cache put. */
    CACHE_PUT,

    /** Cache remove. */
    CACHE_REMOVE,

    /** Task execute. */
    TASK_EXECUTE,

    /** Task cancel. */
    TASK_CANCEL
}
