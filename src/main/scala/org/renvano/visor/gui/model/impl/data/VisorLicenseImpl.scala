/*
 * Captures a grid's license as a serializable snapshot that implements VisorLicense. The
 * companion's apply reads each value from the grid's license object, plus the remaining grace
 * period from the grid itself, and passes them in order to the constructor.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.kernal.GridEx
import java.util.UUID
import java.util.Date
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorLicense

/**
 * Visor license data.
 */
class VisorLicenseImpl(
    @impl val id: UUID,
    @impl val version: String,
    @impl val versionRegexp: String,
    @impl val userName: String,
    @impl val userOrganization: String,
    @impl val userWww: String,
    @impl val userEmail: String,
    @impl val note: String,
    @impl val expireDate: Date,
    @impl val issueDate: Date,
    @impl val maintenanceTime: Int,
    @impl val maxNodes: Int,
    @impl val maxComputers: Int,
    @impl val maxCpus: Int,
    @impl val maxUpTime: Long,
    @impl val gracePeriod: Long,
    @impl val attributeName: String,
    @impl val attributeValue: String,
    @impl val disabledSubsystems: String,
    @impl val gracePeriodLeft: Long
) extends VisorLicense

/**
 * Companion object for Visor license data.
 */
object VisorLicenseImpl extends Serializable {
    /**
     * Create Visor license data with given parameters.
     *
     * @param g Grid instance to get license from.
     */
    def apply(g: GridEx): VisorLicenseImpl = {
        // A null grid fails here with an AssertionError rather than a NullPointerException on the
        // next line.
        assert(g != null)

        // The license is fetched once, so every field below comes from the same license object.
        val lic = g.license

        // Arguments are positional and must follow the constructor's parameter order; licenseNote
        // fills note, and gracePeriodLeft is read from the grid rather than the license.
        new VisorLicenseImpl(
            lic.id(),
            lic.version(),
            lic.versionRegexp(),
            lic.userName(),
            lic.userOrganization(),
            lic.userWww(),
            lic.userEmail(),
            lic.licenseNote(),
            lic.expireDate(),
            lic.issueDate(),
            lic.maintenanceTime(),
            lic.maxNodes(),
            lic.maxComputers(),
            lic.maxCpus(),
            lic.maxUpTime(),
            lic.gracePeriod(),
            lic.attributeName(),
            lic.attributeValue(),
            lic.disabledSubsystems(),
            g.licenseGracePeriodLeft()
        )
    }
}
