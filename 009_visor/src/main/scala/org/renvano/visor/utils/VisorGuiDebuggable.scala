/*
 * Marks Swing components; its self-type lets only java.awt.Component subclasses mix it in.
 */
package org.renvano.visor.utils

import java.awt._

/**
 * Marker mixin for SWING components.
 */
trait VisorGuiDebuggable {
    self: Component =>
}
