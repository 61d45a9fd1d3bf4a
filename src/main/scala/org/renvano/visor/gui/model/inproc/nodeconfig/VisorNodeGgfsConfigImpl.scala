package org.renvano.visor.gui.model.inproc.nodeconfig

/**
 * Data transfer object for GGFS configuration properties.
 */

import org.renvano.grid.ggfs.GridGgfsConfiguration
import org.renvano.visor.gui.model.nodeconfig.VisorNodeGgfsConfig

/**
 * GGFS configuration transfer object.
 */
class VisorNodeGgfsConfigImpl(g: GridGgfsConfiguration) extends VisorNodeGgfsConfig {
    // Must hold before any getter runs. g is used only during construction, so Scala keeps no
    // field for it, and this object holds only the values read here. defaultMode is stored as
    // text, so a null mode fails below with NullPointerException.
    assert(g != null)

    /**
     * GGFS instance name.
     */
    @impl val name = g.getName

    /**
     * Cache name to store GGFS meta information (file system entries).
     */
    @impl val metaCacheName = g.getMetaCacheName

    /**
     * Cache name to store GGFS data.
     */
    @impl val dataCacheName = g.getDataCacheName

    /**
     * Size (in bytes) of single GGFS data block.
     */
    @impl val blockSize = g.getBlockSize

    /**
     * Number of pre-fetched blocks.
     */
    @impl val prefetchBlocks = g.getPrefetchBlocks

    /** Read/write buffer size for GGFS stream operations in bytes. */
    @impl val streamBufferSize = g.getStreamBufferSize

    /**
     * Per node batch size.
     */
    @impl val perNodeBatchSize = g.getPerNodeBatchSize

    /**
     * Per node parallel batch count.
     */
    @impl val perNodeParallelBatchCount = g.getPerNodeParallelBatchCount

    /**
     * URI of the secondary Hadoop file system.
     */
    @impl val secondaryHadoopFileSystemUri = g.getSecondaryHadoopFileSystemUri

    /**
     * Path to the secondary Hadoop file system configuration resource.
     */
    @impl val secondaryHadoopFileSystemConfigPath = g.getSecondaryHadoopFileSystemConfigPath

    /**
     * Default mode of GGFS interaction with the secondary file system.
     */
    @impl val defaultMode = g.getDefaultMode.toString
}
