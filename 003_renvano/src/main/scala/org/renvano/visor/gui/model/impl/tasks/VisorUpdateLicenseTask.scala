/*
 * Installs new license text on one node and returns either the resulting license id or the
 * failure. VisorLicenseUpdateArg carries the node id and text, and run reports errors as a Left
 * value rather than throwing.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Arguments for [[VisorUpdateLicenseTask]].
 *
 * @param nodeId Node id.
 * @param license License text.
 */
case class VisorLicenseUpdateArg(
    @impl nodeId: UUID,
    license: String
)
    extends VisorOneNodeArgument

/**
 * Update license on node.
 */
@GridInternal
class VisorUpdateLicenseTask extends VisorOneNodeTask[VisorLicenseUpdateArg, Either[GridLicenseException, UUID]] {
    def run(g: Grid, arg: VisorLicenseUpdateArg): Either[GridLicenseException, UUID] = {
        try {
            g.updateLicense(arg.license)

            // This line is reached only if updateLicense did not throw, and the id is read after
            // the update.
            Right(g.license().id())
        }
        catch {
            case e: GridLicenseException ⇒ Left(e)
            // Any other Exception is wrapped, keeping the original as the cause, so Left always
            // holds a GridLicenseException.
            case e: Exception ⇒ Left(new GridLicenseException("Failed to load licence", null, e))
        }
    }
}
