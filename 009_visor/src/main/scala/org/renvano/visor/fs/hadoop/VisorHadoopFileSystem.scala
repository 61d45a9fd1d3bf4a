/*
 * Wraps a Hadoop FileSystem reached at one base URI as a Visor file system, and keeps a shared
 * registry of these wrappers keyed by the URI string. Connecting through the companion either
 * returns the wrapper already held for that URI or builds and registers a new one. Disconnecting
 * removes the wrapper from the registry and then closes its underlying file system at most once.
 * Space figures come from the content summary of the root path, and a disconnected wrapper reports
 * -1 for each of them.
 */
package org.renvano.visor.fs.hadoop

import org.apache.hadoop.fs.{ContentSummary, FileSystem, Path}
import org.apache.hadoop.conf.Configuration
import java.net.URI
import org.renvano.grid.ggfs.hadoop.v1.GridGgfsHadoopFileSystem
import java.util.concurrent.atomic.AtomicBoolean
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.fs.{VisorFileProtocol, VisorFileSystem}
import org.renvano.grid.util.scala.impl

/**
 * Visor file system over HDFS file system.
 *
 */
class VisorHadoopFileSystem(val baseUri: URI, c: Configuration) extends VisorFileSystem {
    assert(baseUri != null)
    assert(c != null)

    /** Configuration. */
    val cfg = new Configuration(c)

    // Ensure we have correct impl.
    cfg.set("fs.ggfs.impl", classOf[GridGgfsHadoopFileSystem].getCanonicalName)

    /** Disconnected guard. */
    private val disconnectedGuard = new AtomicBoolean()

    /**
     * The base URI is the default file system URI named by the given configuration.
     */
    def this(c: Configuration) {
        this(FileSystem.getDefaultUri(c), c)
    }

    def this() {
        this(new Configuration())
    }

    /**
     * `True` if this file system was disconnected.
     */
    override def disconnected: Boolean = disconnectedGuard.get

    /**
     * Obtained once by calling FileSystem.newInstance with the base URI, the copied configuration
     * and the URI's user info as the user.
     */
    private lazy val fs: FileSystem = FileSystem.newInstance(baseUri, cfg, baseUri.getUserInfo)

    private def rootPath: Path = new Path(baseUri.toString)

    @impl val protocol = VisorFileProtocol.HDFS

    @impl val name: String = baseUri.getHost

    /**
     * @return Total, used and free space; all `-1` when disconnected.
     */
    @impl def spaceMetrics: (Long, Long, Long) = {
        if (disconnected)
            (-1L, -1L, -1L)
        else {
            // Free space is quota minus consumed when a quota is set, so a quota of 1000 with 400
            // consumed gives (1000, 400, 600); without a quota, total and free are -1.
            val summary = contentSummary(rootPath)

            val spaceTotal = summary.getSpaceQuota
            val spaceUsed = summary.getSpaceConsumed

            (spaceTotal, spaceUsed, if (spaceTotal < 0) -1L else spaceTotal - spaceUsed)
        }
    }

    /**
     *
     * @param f Path to estimate.
     * @return Content summary of the path.
     */
    def contentSummary(f: Path): ContentSummary = fs.getContentSummary(f)

    /**
     * This is built eagerly, so constructing a wrapper already obtains the underlying file system.
     */
    @impl val root = new VisorHadoopFile(this, rootPath, fs)

    def disconnect() {
        // The flag can flip only once, so repeated calls close the file system at most once.
        if (disconnectedGuard.compareAndSet(false, true))
            fs.close()
    }
}

/**
 * Companion object that tracks connected HDFS file systems.
 *
 */
object VisorHadoopFileSystem {
    /** Lock to synchronize connect/ disconnect. */
    private val lock = new Object

    /** Active file systems. */
    @volatile private var hdfss = Map.empty[String, VisorHadoopFileSystem]

    def allHdfs = hdfss.values.toSeq

    def connect(uri: URI, cfg: Configuration): VisorHadoopFileSystem = {
        assert(uri != null)
        assert(cfg != null)

        val key = uri.toString

        // Lookup and insert happen under one lock, so two callers with the same URI get the same
        // instance. For a URI already known, the configuration passed in the later call is
        // ignored.
        lock.synchronized {
            hdfss.get(key) match {
                case Some(x) =>
                    x

                case None =>
                    val hdfs = new VisorHadoopFileSystem(uri, cfg)

                    hdfss += key -> hdfs

                    hdfs
            }
        }
    }

    /**
     *
     * @param hdfs HDFS to disconnect.
     */
    def disconnect(hdfs: VisorHadoopFileSystem) {
        assert(hdfss != null)

        lock.synchronized {
            // Entries are removed by matching the value rather than the key. Closing runs after
            // the lock is released, and any exception it throws is only printed.
            hdfss = hdfss.filter(_._2 != hdfs)
        }

        try
            hdfs.disconnect()
        catch {
            case e: Exception =>
                VisorDebug.printStackTrace(e)
        }
    }
}
