/*
 * Wraps a grid license as a GUI license model, reading each license property once at construction
 * into a final field, so later reads do not go back to the wrapped license. The wrapped license is
 * transient, so Java serialization keeps only these fields. Licenses are ordered by id alone.
 */
package org.renvano.visor.gui.model.inproc

import java.util.{UUID, Date}

import org.renvano.grid._
import org.renvano.visor.gui.model.VisorLicense

import org.renvano.grid.util.scala.impl

/**
 * License descriptor implementation.
 */
case class VisorLicenseImpl(@transient private val impl: GridLicense) extends VisorLicense {
    // Rejects a null license before the field reads below dereference it.
    assert(impl != null)

    @impl final val id = impl.id
    @impl final val version = impl.version
    @impl final val attributeName = impl.attributeName
    @impl final val attributeValue = impl.attributeValue
    @impl final val disabledSubsystems = impl.disabledSubsystems
    @impl final val expireDate = impl.expireDate
    @impl final val gracePeriod = impl.gracePeriod
    @impl final val issueDate = impl.issueDate
    @impl final val maintenanceTime = impl.maintenanceTime
    @impl final val maxComputers = impl.maxComputers
    @impl final val maxCpus = impl.maxCpus
    @impl final val maxNodes = impl.maxNodes
    @impl final val maxUpTime = impl.maxUpTime
    @impl final val note = impl.licenseNote
    @impl final val userEmail = impl.userEmail
    @impl final val userName = impl.userName
    @impl final val userOrganization = impl.userOrganization
    @impl final val userWww = impl.userWww
    @impl final val versionRegexp = impl.versionRegexp
    @impl final val issueOrganization = impl.issueOrganization

    @impl def compare(that: VisorLicense) = {
        // Only ids are compared, so two licenses with equal ids compare as 0 whatever their other
        // fields hold.
        this.id.compareTo(that.id)
    }
}
