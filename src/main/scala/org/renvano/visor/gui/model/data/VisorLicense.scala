package org.renvano.visor.gui.model.data

import java.util.{Date, UUID}

/**
 * RenvaNo license descriptor.
 */
trait VisorLicense extends Serializable {
    /** License ID. */
    val id: UUID

    /** License version. */
    val version: String

    /** Regexp pattern for license version that is compatible with this version. */
    val versionRegexp: String

    /** Name of the user this license was issued to. */
    val userName: String

    /** Organization this license was issued to. */
    val userOrganization: String

    /** User organization WWW site. */
    val userWww: String

    /** User email. */
    val userEmail: String

    /** Some arbitrary license note. */
    val note: String

    /** License expiration date. */
    val expireDate: Date

    /** Issue date. */
    val issueDate: Date

    /** Maintenance time. */
    val maintenanceTime: Int

    /** Maximum number of nodes. */
    val maxNodes: Int

    /** Maximum number of computers (underlying hosts). */
    val maxComputers: Int

    /** Maximum number of CPUs. */
    val maxCpus: Int

    /** Maximum up time. */
    val maxUpTime: Long

    /** Grace period. */
    val gracePeriod: Long

    /** Name of the attribute this license can be tied to (can be <tt>null</tt>). */
    val attributeName: String

    /** Value of the attribute this license can be tied to (can be <tt>null</tt>). */
    val attributeValue: String

    /** Comma separated list of disabled subsystems. */
    val disabledSubsystems: String

    /** Gets time amount in milliseconds remaining until grace period end. */
    val gracePeriodLeft: Long
}

/**
 * Visor license companion object.
 */
object VisorLicense extends Serializable {
    /** Name of the product for HPC. */
    final val HPC_PRODUCT = "hpc" 
    
    /** Name of the product for database interoperability. */
    final val DATABASE_PRODUCT = "database" 
    
    /** Name of the product for Hadoop acceleration. */    
    final val HADOOP_PRODUCT = "hadoop" 
    
    /** Name of the product for data streaming. */    
    final val STREAMING_PRODUCT = "streaming"  
    
    /** Name of the product for MongoDB acceleration. */    
    final val MONGO_PRODUCT = "mongo"  
}
