// Stand-in for the grid kernel's security subject type (newer security generation): the kind of subject
// a security SPI authenticates.
package org.renvano.grid.security;

/**
 * Security subject type.
 */
public enum GridSecuritySubjectType {
    /** Remote grid node. */
    REMOTE_NODE,

    /** Remote client. */
    REMOTE_CLIENT
}
