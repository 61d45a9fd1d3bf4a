package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Argument for task `VisorNextFieldsQueryPageTask`.
 *
 * @param nodeId Node Id.
 * @param qryId Query ID.
 * @param pageSize Page size.
 */
@SerialVersionUID(0L)
case class VisorNextFieldsQueryPageArg(nodeId: UUID, qryId: String, pageSize: Int) extends VisorOneNodeArgument
