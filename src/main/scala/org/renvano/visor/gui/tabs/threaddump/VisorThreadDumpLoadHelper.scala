package org.renvano.visor.gui.tabs.threaddump

import java.util.UUID

import org.renvano.visor.gui.model.data.VisorThreadInfo

/** Helper class to load thread dumps. */
case class VisorThreadDumpLoadHelper(
    nid: UUID,
    ts: Long,
    os: String,
    jvm: String,
    jvmPid: String,
    cores: String,
    maxHeap: String,
    usedHeap: String,
    start: String,
    ips: Seq[String],
    var host: Option[String],
    var infos: Option[Array[VisorThreadInfo]],
    var deadIds: Option[Array[Long]])
