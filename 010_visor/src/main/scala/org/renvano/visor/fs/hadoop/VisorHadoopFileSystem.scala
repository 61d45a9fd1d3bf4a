/*
 * Wraps one Hadoop FileSystem opened for a base URI, exposes its root as a VisorHadoopFile, and
 * keeps a one-way disconnected flag that the file wrappers check before they query status. The
 * hadoop object keeps a registry of these wrappers keyed by URI string. For a URI seen before,
 * connect returns the existing instance; disconnect removes a wrapper from the registry before
 * closing it.
 */
package org.renvano.visor.fs.hadoop

import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.fs._

/**
 * Wrapper around Hadoop file system.
  *
  * @param baseUri Overridden base URI.
  * @param cfg Configuration.
  */
class VisorHadoopFileSystem(
    val baseUri: URI,
    cfg: Configuration
) extends VisorFileSystemAdapter(HDFS) {
    assert(baseUri != null)
    assert(cfg != null)

    /**
     * Set only by disconnect and read by every VisorHadoopFile through disconnected; it never goes
     * back to false.
     */
    private val disconnectedGuard = new AtomicBoolean()

    /** System name. */
    @impl val name = baseUri.getHost

    /**
     * The user-info part of the URI is passed to Hadoop as the user name for this connection.
     */
    private val fs: FileSystem = FileSystem.newInstance(baseUri, cfg, baseUri.getUserInfo)

    /**
     * The root path is built from the whole base URI string, so child paths stay fully qualified.
     */
    private val rootPath: Path = new Path(baseUri.toString)

    @impl val root = new VisorHadoopFile(this, rootPath, fs)

    /**
     * Creates new instance.
     *
     * @param cfg Hadoop configuration.
     */
    def this(cfg: Configuration) {
        // Uses the default file system URI configured in cfg.
        this(FileSystem.getDefaultUri(cfg), cfg)
    }

    /**
     * Creates new instance.
     */
    def this() {
        this(new Configuration())
    }

    /**
     * @return `True` if disconnected.
     */
    def disconnected: Boolean = disconnectedGuard.get

    /**
     * @return Hadoop used space, or `-1` if disconnected.
     */
    override def spaceUsed: Long =
        // Sums the consumed space of the whole tree under rootPath; no Hadoop call is made once
        // disconnected.
        if (disconnected) -1L else fs.getContentSummary(rootPath).getSpaceConsumed

    /**
     * Disconnects file system.
     */
    def disconnect() {
        // compareAndSet makes the close run at most once, even when disconnect is called
        // repeatedly or from several threads.
        if (disconnectedGuard.compareAndSet(false, true))
            fs.close()
    }
}

/**
 * Registry of connected HDFS instances keyed by URI.
 */
object hadoop {
    /**
     * Each change replaces the immutable map, and volatile makes the new map visible to threads
     * that read it.
     */
    @volatile private var hdfss = Map.empty[String, VisorHadoopFileSystem]

    /**
     * Gets all available HDFS.
     *
     * @return HDFSs.
     */
    def allHdfs: Iterable[VisorHadoopFileSystem] = {
        hdfss.values
    }

    /**
     * Connects to HDFS.
     *
     * @param uri URI pointing to HDFS root.
     * @param cfg Hadoop configuration.
     */
    def connect(uri: URI, cfg: Configuration): VisorHadoopFileSystem = {
        val key = uri.toString

        // A URI that is already registered returns the cached wrapper, and the cfg passed now is
        // ignored.
        hdfss.get(key) match {
            case Some(hdfs) => hdfs

            case None =>
                val hdfs = new VisorHadoopFileSystem(uri, cfg)

                hdfss += (key -> hdfs)

                hdfs
        }
    }

    /**
     * Disconnects from HDFS.
     *
     * @param hdfs HDFS to disconnect.
     */
    def disconnect(hdfs: VisorHadoopFileSystem) {
        assert(hdfss != null)

        // The wrapper is removed by instance comparison before it is closed, so a later connect
        // for the same URI builds a new one.
        hdfss = hdfss filter (t => t._2 != hdfs)

        try {
            hdfs.disconnect()
        }
        catch {
            // Ignore any exception from stopping it.
            case _: Exception => ()
        }
    }
}
