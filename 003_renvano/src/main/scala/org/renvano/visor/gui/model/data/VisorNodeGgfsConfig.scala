package org.renvano.visor.gui.model.data

import org.renvano.grid.ggfs.GridGgfsMode

/**
 * Data transfer object for `GridGgfsConfiguration` configuration properties.
 */
trait VisorNodeGgfsConfig extends Serializable {
    /** GGFS instance name. */
    val name: String

    /** Cache name to store GGFS meta information. */
    val metaCacheName: String

    /** Cache name to store file's data blocks. */
    val dataCacheName: String

    /** File data block size in bytes. */
    val blockSize: Int

    /**
     * Number of blocks to prefetch. It is counted in blocks, not bytes, so the prefetched bytes
     * are this value times blockSize. For example, 4 blocks of 65536 bytes give 262144 bytes.
     */
    val prefetchBlocks: Int

    /** Read/write buffers size for stream operations in bytes. */
    val streamBufferSize: Int

    /** Number of file blocks buffered on local node before sending batch to remote node. */
    val perNodeBatchSize: Int

    /** Number of batches that can be concurrently sent to remote node. */
    val perNodeParallelBatchCount: Int

    /** URI of file system. */
    val secondaryHadoopFileSystemUri: String

    /** The secondary Hadoop file system configuration path. */
    val secondaryHadoopFileSystemConfigPath: String

    /** Default GGFS mode. */
    val defaultMode: String

    /** Map of paths to GGFS modes. */
    val pathModes: Map[String, GridGgfsMode]

    /** Name of dual mode PUT operations executor service. */
    val dualModePutExecutorService: String

    /** Shutdown flag for dual mode PUT operations executor service. */
    val dualModePutExecutorServiceShutdown: Boolean

    /** Maximum amount of data in pending puts. */
    val dualModeMaxPendingPutsSize: Long

    /** Maximum range length. */
    val maxTaskRangeLength: Long
}
