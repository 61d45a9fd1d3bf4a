/*
 * Reports whether the JVM running the task supports a charset given by name; the case class names
 * the node and charset.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.nio.charset._
import org.renvano.grid.util.scala.impl
import java.util.UUID
import org.renvano.grid.Grid
import org.renvano.grid.kernal.processors.task.GridInternal

/**
 * Check if local node supports specified charset.
 */
@GridInternal
class VisorSupportedCharsetTask extends VisorOneNodeTask[VisorSupportedCharsetArg, Boolean] {
    @impl def run(g: Grid, arg: VisorSupportedCharsetArg): Boolean = {
        // A malformed name throws IllegalCharsetNameException and null throws
        // IllegalArgumentException, so both fail the task instead of returning false.
        Charset.isSupported(arg.charset)
    }
}

/**
 * Descibes argument for task [[VisorSupportedCharsetTask]].
 *
 * @param nodeId Node id.
 * @param charset Name of charset.
 */
case class VisorSupportedCharsetArg(
    @impl nodeId: UUID,
    charset: String
) extends VisorOneNodeArgument
