/*
 * Describes one GGFS file system's settings as a serializable set of abstract accessors with no
 * logic. It refers to its metadata and data caches by name rather than nesting their
 * configurations.
 */
package org.renvano.visor.gui.model.data

import org.renvano.grid.ggfs.GridGgfsMode

/**
 * Ggfs configuration data.
 */
trait VisorNodeGgfsConfig extends Serializable {
    def name: String
    def metaCacheName: String
    def dataCacheName: String
    def blockSize: Int
    def prefetchBlocks: Int
    def streamBufferSize: Int
    def perNodeBatchSize: Int
    def perNodeParallelBatchCount: Int
    def secondaryHadoopFileSystemUri: String
    def secondaryHadoopFileSystemConfigPath: String
    def defaultMode: String
    /**
     * This holds GridGgfsMode enum values rather than strings, unlike defaultMode above, so
     * deserializing it needs that enum class.
     */
    def pathModes: Map[String, GridGgfsMode]
    def dualModePutExecutorService: String
    def dualModePutExecutorServiceShutdown: Boolean
    def dualModeMaxPendingPutsSize: Long
    def maxTaskRangeLength: Long
    def fragmentizerConcurrentFiles: Int
    def fragmentizerLocWritesRatio: Float
    def fragmentizerEnabled: Boolean
    def fragmentizerThrottlingBlockLen: Long
    def fragmentizerThrottlingDelay: Long
    def ipcEndpointCfg: String
    def ipcEndpointEnabled: Boolean
    def maxSpace: Long
    def mgmtPort: Int
    def seqReadsBeforePrefetch: Int
    def trashPurgeTimeout: Long
}
