package org.renvano.visor.gui.msgbox

/**
 * Option button.
 */
case class VisorOptionButtonInfo(text: String, mnemonic: Char, value: Int)
