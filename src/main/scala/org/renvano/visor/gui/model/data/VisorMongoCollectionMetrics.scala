package org.renvano.visor.gui.model.data

/**
 * Mongo collection metrics.
 */
trait VisorMongoCollectionMetrics extends Serializable {
    /** Name of database that this collection belongs to. */
    def dbName: String
    
    /** Name of collection. */
    def name: String
    
    /**  Full collection name with namespace. */
    def fullName: String
    
    /** Count of documents stored in collection. */
    def documents: Int

    /** Count of indexes created for collection. */
    def indexes: Int
    
    /** Execution times statistics. */
    def execMetrics: VisorMongoExecutionMetrics
}
