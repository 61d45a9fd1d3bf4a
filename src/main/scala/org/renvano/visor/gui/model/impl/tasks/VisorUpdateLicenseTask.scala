/*
 * Applies a license string on one node and returns either the installed license's id or the
 * failure as a value, so callers receive an Either instead of a thrown exception.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.kernal.GridEx
import java.util.UUID
import org.renvano.grid.product.GridProductLicenseException
import org.renvano.grid.util.scala.impl

/**
 * Task to update license.
 */
@GridInternal
class VisorUpdateLicenseTask extends VisorOneNodeTask[VisorLicenseUpdateArg, Either[GridProductLicenseException, UUID]] {
    override def run(g: GridEx, arg: VisorLicenseUpdateArg):  Either[GridProductLicenseException, UUID] = {
        try {
            g.product().updateLicense(arg.license)

            // The id is read after the update, so it belongs to the license just installed.
            Right(g.product().license().id())
        }
        catch {
            case ex: GridProductLicenseException =>
                Left(ex)

            // Any other Exception becomes the cause of a new GridProductLicenseException, so Left
            // always holds that type; throwables that are not Exceptions still propagate.
            case ex: Exception =>
                Left(new GridProductLicenseException("Failed to load licence", null, ex))
        }
    }
}

/**
 * Arguments for [[VisorUpdateLicenseTask]].
 *
 * @param nodeId Node Id.
 * @param license String with license
 */
case class VisorLicenseUpdateArg(
    @impl nodeId: UUID,
    license: String
) extends VisorOneNodeArgument
