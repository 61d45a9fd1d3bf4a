package org.renvano.visor.gui.model.nodeconfig

/**
 * Ggfs configuration properties.
 */
trait VisorNodeGgfsConfig {
    /**
     * Ggfs name.
     */
    def name: String

    /** Cache name to store Ggfs meta information. */
    def metaCacheName: String

    /** Cache name to store Ggfs data. */
    def dataCacheName: String

    /** Block size (bytes). */
    def blockSize: Int

    /** Number of blocks to prefetch. */
    def prefetchBlocks: Int

    /** Read/write buffer size for Ggfs stream operations in bytes. */
    def streamBufferSize: Int

    /**
     * Per-node batch size.
     */
    def perNodeBatchSize: Int

    /**
     * Per-node parallel batch count.
     */
    def perNodeParallelBatchCount: Int

    /** Secondary Hadoop Ggfs file system URI. */
    def secondaryHadoopFileSystemUri: String

    /** Secondary Hadoop Ggfs file system configuration path. */
    def secondaryHadoopFileSystemConfigPath: String

    /** Default ggfs mode. */
    def defaultMode: String
}
