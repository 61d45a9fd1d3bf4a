package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Fields query result descriptor.
 */
case class VisorFieldsQueryResult(
    resNodeId: UUID,
    qryId: String,
    colNames: Seq[(String, String)],
    rows: Array[Array[AnyRef]],
    hasMore: Boolean)
