package org.renvano.visor.gui.model.impl.tasks

import collection.JavaConversions._
import java.util.UUID

/**
 * Simple class to transfer the list of node IDs.
 *
 * @param nodeIds Node IDs to collect data from.
 */
@SerialVersionUID(-1159850135368956980L)
case class VisorNodeIdsArg(nodeIds: Set[UUID]) extends VisorMultiNodeArgument
