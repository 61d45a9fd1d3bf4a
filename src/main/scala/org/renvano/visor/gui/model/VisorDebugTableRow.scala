package org.renvano.visor.gui.model

/**
 * Model object for debug information.
 */
case class VisorDebugTableRow(
    ts: String,
    connected: Boolean,
    upTime: String,
    nodes: Int,
    hosts: Int,
    cpus: Int,
    evts: Int,
    history: Int,
    cpuLoad: String,
    avgCupLoad: String,
    gcLoad: String,
    avgFreeHeap: String,
    age: String,
    avgUpTime: String
)
