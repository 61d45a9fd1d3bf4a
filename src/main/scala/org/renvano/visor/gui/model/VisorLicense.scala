package org.renvano.visor.gui.model

import java.util.{Date, UUID}

/**
 * Holds fields responsible for extended license information.
 */
trait VisorLicense extends Serializable {
    /** License ID. */
    def id: UUID

    /** Issued by. */
    def issueOrganization: String

    /** License version. */
    def version: String

    /** Regular expression for license version. */
    def versionRegexp: String

    /** User name. */
    def userName: String

    /** User organization. */
    def userOrganization: String

    /** User WWW. */
    def userWww: String

    /** User email. */
    def userEmail: String

    /** License note. */
    def note: String

    /** The date when license will be expired. */
    def expireDate: Date

    /** The date when license was issued. */
    def issueDate: Date

    /** License maintenance time. */
    def maintenanceTime: Int

    /** Number of nodes. */
    def maxNodes: Int

    /** Number of computers. */
    def maxComputers: Int

    /** Number of CPUs. */
    def maxCpus: Int

    /** Maximum up time of grid. */
    def maxUpTime: Long

    /** Grace period. */
    def gracePeriod: Long

    /** Attribute name. */
    def attributeName: String

    /** Attribute value. */
    def attributeValue: String

    /** Disabled subsystems. */
    def disabledSubsystems: String
}
