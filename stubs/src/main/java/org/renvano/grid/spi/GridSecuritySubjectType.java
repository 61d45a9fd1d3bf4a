// Stand-in for the grid kernel's security subject type of the older SPI generation (spi.authentication and
// spi.securesession): the kind of subject a security SPI authenticates.
package org.renvano.grid.spi;

/**
 * Security subject type.
 */
public enum GridSecuritySubjectType {
    /** Remote grid node. */
    REMOTE_NODE,

    /** Remote client. */
    REMOTE_CLIENT
}
