package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import kernal.GridEx
import util.scala.impl
import org.renvano.grid.kernal.processors.task.GridInternal
import java.nio.charset.Charset
import java.util.UUID

/**
 * Arguments for [[VisorSupportedCharsetTask]] job.
 *
 * @param nodeId Node Id.
 * @param charset Charset name.
 */
case class VisorSupportedCharsetArg(
    @impl nodeId: UUID,
    charset: String
) extends VisorOneNodeArgument

/**
 * Task that checks whether a charset is supported on the node.
 */
@GridInternal
class VisorSupportedCharsetTask extends VisorOneNodeTask[VisorSupportedCharsetArg, Boolean] {
    /**
     * Checks whether the given charset is supported on local node.
     */
    @impl override def run(g: GridEx, arg: VisorSupportedCharsetArg): Boolean = Charset.isSupported(arg.charset)
}
