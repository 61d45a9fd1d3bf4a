package org.renvano.visor.gui.model.impl.tasks

import java.io.File
import java.util.UUID

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.GridUtils._
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._

/**
 * Job that gets properties of file on specified node.
 */
@SerialVersionUID(0L)
class VisorFilePropertiesJob(arg: VisorFilePropertiesArg) extends VisorOneNodeJob[VisorFilePropertiesArg, Option[(Long, String, String)]](arg) {
    @impl protected def run(): Option[(Long, String, String)] = {
        val url = resolveRenvaNoUrl(arg.folder)

        if (url == null) {
            // Return error code.
            Some((-1, null, null))
        }
        else if (arg.isRegex) {
            latestMatchingFile(arg.folder, arg.ptrn).flatMap(file =>
                if (!file.exists() || file.isDirectory)
                    None
                else
                    Some(file.length, detectMimeType(file), detectEncoding(file)))
        }
        else {
            val file = new File(new File(url.toURI), arg.ptrn)

            if (!file.exists() || file.isDirectory)
                None
            else
                Some(file.length, detectMimeType(file), detectEncoding(file))
        }
    }
}

/**
 * Task that gets properties of file on specified node.
 */
@GridInternal
class VisorFilePropertiesTask extends VisorOneNodeTask[VisorFilePropertiesArg, Option[(Long, String, String)]] {
    @impl protected def job(arg: VisorFilePropertiesArg): VisorFilePropertiesJob = {
        new VisorFilePropertiesJob(arg)
    }
}

/**
 * Argument for `VisorFilePropertiesTask` task.
 *
 * @param nodeId Node id.
 * @param folder folder where file located.
 * @param ptrn pattern of file name in case of `isRegex = true` or relative path to the file.
 * @param isRegex flag that indicate whether `ptrn` should be treated as regex or just name.
 */
@SerialVersionUID(0L)
case class VisorFilePropertiesArg(
    @impl nodeId: UUID,
    folder: String,
    ptrn: String,
    isRegex: Boolean
) extends VisorOneNodeArgument
