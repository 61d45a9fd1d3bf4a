/*
 * Replaces the product license on the grid behind this job and reports the outcome as an Either
 * value instead of throwing. The task only wraps its argument in a job, and the job's run does the
 * update and packs the result.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.product.GridProductLicenseException
import org.renvano.grid.util.scala.impl

import java.util.UUID

/**
 * Update license arguments.
 */
@SerialVersionUID(0L)
case class VisorLicenseUpdateArg(
    @impl nodeId: UUID,
    license: String
) extends VisorOneNodeArgument

/**
 * Update license job.
 */
@SerialVersionUID(0L)
class VisorUpdateLicenseJob(arg: VisorLicenseUpdateArg)
    extends VisorOneNodeJob[VisorLicenseUpdateArg, Either[GridProductLicenseException, UUID]](arg) {
    @impl protected def run(): Either[GridProductLicenseException, UUID] = {
        try {
            g.product.updateLicense(arg.license)

            // The id is read after the update, so it belongs to the newly installed license.
            Right(g.product.license.id)
        }
        catch {
            case e: GridProductLicenseException => Left(e)

            // Any other failure is wrapped, so Left always holds a GridProductLicenseException,
            // with the original exception kept as its cause.
            case e: Exception => Left(new GridProductLicenseException("Failed to load licence", null, e))
        }
    }
}

/**
 * Update license task.
 */
@GridInternal
class VisorUpdateLicenseTask extends VisorOneNodeTask[VisorLicenseUpdateArg, Either[GridProductLicenseException, UUID]] {
    @impl protected def job(arg: VisorLicenseUpdateArg) = new VisorUpdateLicenseJob(arg)
}
