/*
 * Declares an empty marker trait that only java.awt.Component subclasses can mix in, enforced by
 * its self-type.
 */
package org.renvano.visor.utils

import java.awt.Component

trait VisorGuiDebuggable {
    self: Component =>
}
