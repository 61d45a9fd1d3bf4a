/*
 * Marker trait whose self-type limits mixing in to AWT components.
 */
package org.renvano.visor.utils

import java.awt._

/**
 * Tagging interface to mix in.
 */
trait VisorGuiDebuggable {
    this: Component =>
}
