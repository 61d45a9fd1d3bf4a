/*
 * Takes a snapshot of one GGFS configuration as plain fields. All values are read once in the
 * constructor and never refreshed afterwards. The source configuration is transient and
 * `private[this]`, so serialization carries only the snapshot. Most fields are copied as they are.
 * The default mode is kept as a string, path modes as an immutable Scala map, and the dual-mode
 * executor in a compacted form.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.ggfs.GridGgfsConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorNodeGgfsConfig
import org.renvano.scalar.scalar._
import org.renvano.grid.ggfs._
import org.renvano.visor.utils.VisorConverter

import scala.collection.JavaConversions._

/**
 * Ggfs configuration data.
 *
 * @param g Ggfs configuration.
 */
class VisorNodeGgfsConfigImpl(
    @transient private[this] val g: GridGgfsConfiguration
) extends VisorNodeGgfsConfig {
    // All field initializers dereference the configuration, so a null one is rejected before any
    // of them run.
    assert(g != null)

    @impl val name: String = g.getName
    @impl val metaCacheName: String = g.getMetaCacheName
    @impl val dataCacheName: String = g.getDataCacheName
    @impl val blockSize: Int = g.getBlockSize
    @impl val prefetchBlocks: Int = g.getPrefetchBlocks
    @impl val streamBufferSize: Int = g.getStreamBufferSize

    @impl val perNodeBatchSize: Int = g.getPerNodeBatchSize
    @impl val perNodeParallelBatchCount: Int = g.getPerNodeParallelBatchCount

    @impl val secondaryHadoopFileSystemUri: String = g.getSecondaryHadoopFileSystemUri
    @impl val secondaryHadoopFileSystemConfigPath: String = g.getSecondaryHadoopFileSystemConfigPath
    /**
     * The mode is stored by its `toString` name rather than as the enum value, unlike the values
     * in `pathModes`.
     */
    @impl val defaultMode: String = g.getDefaultMode.toString

    /**
     * A null Java map becomes an empty Scala map, so readers never see null. Otherwise
     * `JavaConversions` wraps the Java map and `toMap` builds an immutable map from path to mode.
     */
    @impl val pathModes = if (g.getPathModes == null) Map.empty[String, GridGgfsMode] else g.getPathModes.toMap

    /**
     * The executor service is passed through `VisorConverter.compactObject` instead of being
     * stored directly, and the field's type is whatever that call returns.
     */
    @impl val dualModePutExecutorService = VisorConverter.compactObject(g.getDualModePutExecutorService)
    @impl val dualModePutExecutorServiceShutdown: Boolean = g.getDualModePutExecutorServiceShutdown
    @impl val dualModeMaxPendingPutsSize: Long = g.getDualModeMaxPendingPutsSize

    @impl val maxTaskRangeLength: Long = g.getMaximumTaskRangeLength

    @impl val fragmentizerConcurrentFiles: Int = g.getFragmentizerConcurrentFiles
    /**
     * This is the only `Float` field. Along with the fragmentizer flag, throttling values and
     * concurrent file count, it is copied as it stands and not checked against any range.
     */
    @impl val fragmentizerLocWritesRatio: Float = g.getFragmentizerLocalWritesRatio
    @impl val fragmentizerEnabled: Boolean = g.isFragmentizerEnabled
    @impl val fragmentizerThrottlingBlockLen: Long = g.getFragmentizerThrottlingBlockLength
    @impl val fragmentizerThrottlingDelay: Long = g.getFragmentizerThrottlingDelay

    @impl val ipcEndpointCfg: String = g.getIpcEndpointConfiguration
    @impl val ipcEndpointEnabled: Boolean = g.isIpcEndpointEnabled

    @impl val maxSpace: Long = g.getMaxSpaceSize
    @impl val mgmtPort: Int = g.getManagementPort

    @impl val seqReadsBeforePrefetch: Int = g.getSequentialReadsBeforePrefetch
    @impl val trashPurgeTimeout: Long = g.getTrashPurgeTimeout
}
