package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Descriptor for fields query argument.
 */
case class VisorFieldsQueryArg (
    nodeId: UUID,
    proj: Seq[UUID],
    nodeLclKey: String,
    cacheName: String,
    qryTxt: String,
    pageSize: Int
) extends VisorOneNodeArgument
