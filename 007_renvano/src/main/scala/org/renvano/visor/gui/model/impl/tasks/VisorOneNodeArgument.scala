/*
 * Argument carrying the ID of the single node that runs the job.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.{UUID}

/**
 * Argument for [[VisorOneNodeTask]].
 */
trait VisorOneNodeArgument extends Serializable {
    val nodeId: UUID
}
