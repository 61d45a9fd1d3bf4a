package org.renvano.visor.gui.msgbox

/**
 * Button descriptor for Visor message boxes.
 */
case class VisorOptionButtonInfo(text: String, mnemonic: Char, value: Int)
