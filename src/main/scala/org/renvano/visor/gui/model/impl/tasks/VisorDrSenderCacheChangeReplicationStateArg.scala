package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Arguments for [[VisorDrSenderCacheChangeReplicationStateJob]].
 *
 * @param nodeId Node Id.
 * @param cacheName Cache name to change state for.
 * @param resume If `true`, replication will be resumed.
 *               If `false`, replication will be paused.
 */
case class VisorDrSenderCacheChangeReplicationStateArg(
    nodeId: UUID,
    cacheName: String,
    resume: Boolean
) extends VisorOneNodeArgument
