package org.renvano.visor.gui.model.data

/**
 * Mongo metrics.
 */
trait VisorMongoMetrics extends Serializable {
    /** Active connections count. */
    def active: Int

    /** Idle connections count. */
    def idle: Int
    
    /** Total documents count. */
    def documents: Int

    /** Total indexes count. */
    def indexes: Int
    
    /** Client cursors count. */
    def clientCursorsCount: Int

    /** Local cursors count. */
    def localCursorsCount: Int

    /** Execution times statistics. */
    def execMetrics: VisorMongoExecutionMetrics
    
    /** Database metrics. */
    def databaseMetrics: Seq[VisorMongoDatabaseMetrics]

    /** Collection metrics of all databases. */
    def collectionMetrics: Seq[VisorMongoCollectionMetrics] = databaseMetrics.flatMap(_.collectionMetrics)
}
