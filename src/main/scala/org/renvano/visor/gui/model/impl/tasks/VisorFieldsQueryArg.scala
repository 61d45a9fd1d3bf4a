package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Arguments for fields query.
 */
case class VisorFieldsQueryArg(
    nodeId: UUID,
    proj: Seq[UUID],
    cacheName: String,
    qryTxt: String,
    pageSize: Int) extends VisorOneNodeArgument
