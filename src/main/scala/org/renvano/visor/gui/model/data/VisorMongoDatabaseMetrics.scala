package org.renvano.visor.gui.model.data

/**
 * Mongo database metrics.
 */
trait VisorMongoDatabaseMetrics extends Serializable {
    /** Name of database. */
    def name: String

    /** Count of documents stored in database. */
    def documents: Int

    /** Count of indexes created in database. */
    def indexes: Int

    /** Execution times statistics. */
    def execMetrics: VisorMongoExecutionMetrics
    
    /** Collections metrics. */
    def collectionMetrics: Seq[VisorMongoCollectionMetrics]
}
