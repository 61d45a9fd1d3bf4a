package org.renvano.visor.gui.model.data

/**
 * Mongo configuration properties data.
 */
trait VisorNodeMongoConfig extends Serializable {
    /** Gets mongo metadata cache name. */
    def metaCacheName: String

    /** Gets mongo default data cache name. */
    def defaultDataCacheName: String

    /** Gets initial range size for lo-hi index. */
    def rangeSize: Int

    /** Gets Mongo server port. */
    def serverPort: Int

    /** Gets Mongo server address. */
    def serverAddress: String

    /** Gets Mongo server message buffer size. */
    def serverBufferSize: Int

    /** Gets Mongo query page size. */
    def queryPageSize: Int

    /** Gets cursor timeout in milliseconds. */
    def cursorTimeout: Long

    /** Gets mongo data cache names. */
    def dataCacheNames: Map[String, String]
}
