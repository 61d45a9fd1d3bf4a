/*
 * Subclasses choose one execution metric; check0 averages it over all Mongo entries and fires when
 * that mean exceeds the threshold, set between 1 and 60000 ms in steps of 100.
 */
package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Abstract class for MongoDB time telemetries.
 */
abstract class VisorMongoTimeTelemetryTrigger(
    displayName: String,
    prefName: String,
    tipTemplate: String,
    evtMsg: String,
    dfltValue: Int
) extends VisorTelemetryTrigger("mongo", displayName, prefName, tipTemplate, evtMsg, dfltValue, 1, 60000, 100, "ms.") {
    protected def metric(m: VisorMongoExecutionMetrics): Long

    override protected def check0() = {
        val mongos = VisorGuiModel.cindy.mongos

        if (mongos.nonEmpty)
            // Long division truncates, so metrics 100 and 101 average to 100.
            mongos.values.map(m => metric(m.metrics.execMetrics)).sum / mongos.size > value
        else
            false
    }
}
