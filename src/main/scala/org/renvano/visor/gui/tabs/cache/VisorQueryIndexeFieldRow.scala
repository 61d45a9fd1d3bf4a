/*
 * Immutable row holding a field name, its type as text and a descending flag.
 */
package org.renvano.visor.gui.tabs.cache

case class VisorQueryIndexeFieldRow(name: String, fieldType: String, desc: Boolean)
