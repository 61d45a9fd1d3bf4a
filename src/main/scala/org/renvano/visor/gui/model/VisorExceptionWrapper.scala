/*
 * Bundles a node UUID with an exception as one immutable case-class value.
 */
package org.renvano.visor.gui.model

import java.util.UUID

case class VisorExceptionWrapper(nodeID: UUID, ex: Exception)
