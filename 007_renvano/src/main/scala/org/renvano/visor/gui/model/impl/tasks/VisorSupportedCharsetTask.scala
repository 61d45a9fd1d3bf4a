/*
 * Checks whether a named charset is supported on one chosen node. The task's job method wraps the
 * argument in a job, and the job's run returns the JVM's answer for that name.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import java.nio.charset._
import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Arguments for [[VisorSupportedCharsetTask]].
 *
 * @param nodeId Node Id.
 * @param charset Charset name to check support for.
 */
@SerialVersionUID(0L)
case class VisorSupportedCharsetArg(@impl nodeId: UUID, charset: String) extends VisorOneNodeArgument

/**
 * Job for [[VisorSupportedCharsetTask]].
 *
 * @param arg Task arguments.
 */
@SerialVersionUID(0L)
class VisorSupportedCharsetJob(arg: VisorSupportedCharsetArg) extends VisorOneNodeJob[VisorSupportedCharsetArg, Boolean](arg) {
    @impl protected def run(): Boolean = {
        // Throws IllegalCharsetNameException instead of returning false when the name is
        // syntactically illegal.
        Charset.isSupported(arg.charset)
    }
}

/**
 * Checks if charset specified is supported on remote node.
 */
@GridInternal
class VisorSupportedCharsetTask extends VisorOneNodeTask[VisorSupportedCharsetArg, Boolean] {
    @impl protected def job(arg: VisorSupportedCharsetArg) = new VisorSupportedCharsetJob(arg)
}
