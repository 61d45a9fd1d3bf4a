/*
 * The part of a cell's text that a table filter matched: where it starts and how long it is. A
 * negative start means the cell has no match.
 */
package org.renvano.visor.gui.common.table

/**
 * Range of a filter match in a cell's text.
 *
 * @param start Start of the match, negative for none.
 * @param length Length of the match.
 */
case class VisorFilterRange(start: Int, length: Int)
