package org.renvano.visor.gui.model

/**
 * Dummy empty object.
 */
class VisorDummyObject extends Serializable
