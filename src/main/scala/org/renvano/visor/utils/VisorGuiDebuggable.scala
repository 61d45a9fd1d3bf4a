/*
 * Marks Swing components as debuggable.
 */
package org.renvano.visor.utils

import java.awt.Component

/**
 * Marker trait for debuggable Swing GUI components.
 */
trait VisorGuiDebuggable {
    // The self-type allows only Component subclasses to mix this in.
    self: Component =>
}
