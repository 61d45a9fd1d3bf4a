package org.renvano.visor.gui.model.data

/**
 * MongoDB accelerator data transfer object.
 */
trait VisorMongo extends Serializable {
    /** Mongo DB metrics. */
    def metrics: VisorMongoMetrics
}
