package org.renvano

/**
 * Package object for `org.renvano.scalar`.
 */
package object scalar {
    // No-op.
}
