/*
 * Keeps one shared Hadoop file system connection per scheme, user info, host and port, and exposes
 * it through the VisorFileSystem interface. connect looks up or creates an instance under a lock.
 * disconnect and disconnectAll drop entries from the registry and close their Hadoop handles,
 * printing failures instead of throwing them. Each instance works on its own copy of the
 * configuration, opens the Hadoop handle through a lazy val, and closes it at most once.
 */
package org.renvano.visor.fs.hadoop

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.renvano.grid.ggfs.hadoop.v1.GridGgfsHadoopFileSystem
import org.renvano.grid.util.scala.impl
import java.net.URI
import org.renvano.visor.fs.VisorFileProtocol._
import java.util.concurrent.atomic.AtomicBoolean

import org.renvano.visor.fs.VisorFileSystem
import org.renvano.visor.utils.VisorDebug

/**
 * Implementation for `Hadoop` file system.
 *
 */
object VisorHadoopFileSystem {
    /** Lock guarding the HDFS instances map. */
    private val lock = new Object()

    /** HDFS instances */
    @volatile private var hdfss = Map.empty[String, VisorHadoopFileSystem]

    /**
     * Gets all HDFS instances.
     */
    def allHdfs = hdfss.values.toSeq

    /**
     * Connects to HDFS.
     *
     * @param uri HDFS URI to connect to.
     * @param cfg HDFS configuration.
     * @return New or existing HDFS connection.
     */
    def connect(uri: URI, cfg: Configuration): VisorHadoopFileSystem = {
        assert(uri != null)
        assert(cfg != null)

        val key = new URI(uri.getScheme, uri.getUserInfo, uri.getHost, uri.getPort, null, null, null).toString

        // Lookup and insert happen under one lock, so two concurrent callers with the same key
        // cannot both create an instance.
        lock.synchronized {
            hdfss.get(key) match {
                case Some(hdfs) => hdfs

                case None =>
                    val hdfs = new VisorHadoopFileSystem(uri, cfg)

                    hdfss += key -> hdfs

                    hdfs
            }
        }
    }

    /**
     * Disconnects from HDFS.
     *
     * @param hdfs HDFS to disconnect.
     */
    def disconnect(hdfs: VisorHadoopFileSystem) {
        assert(hdfss != null)

        lock.synchronized {
            // Removes every entry holding this instance; the close below runs outside the lock, so
            // a slow close does not block connect.
            hdfss = hdfss.filter(_._2 != hdfs)
        }

        // The entry is already gone, so a failing close is only printed.
        try {
            hdfs.disconnect()
        }
        catch {
            case e: Exception =>
                VisorDebug.printStackTrace(e)
        }
    }

    /**
     * Disconnects all HDFS instances in this JVM.
     */
    def disconnectAll() {
        lock.synchronized {
            // Each close is tried on its own, so one that throws does not skip the rest; the map
            // is cleared below.
            hdfss.values.foreach(hdfs => try {
                hdfs.disconnect()
            }
            catch {
                case e: Exception =>
                    VisorDebug.printStackTrace(e)
            })
            hdfss = Map.empty[String, VisorHadoopFileSystem]
        }
    }
}

/**
 * Hadoop file system.
 *
 * @param baseUri HDFS base URI.
 * @param c Hadoop configuration.
 */
class VisorHadoopFileSystem(val baseUri: URI, private[this] val c: Configuration) extends VisorFileSystem {
    def this(c: Configuration) {
        this(FileSystem.getDefaultUri(c), c)
    }

    def this() {
        this(new Configuration())
    }

    assert(baseUri != null)
    assert(c != null)

    /** Hadoop configuration. */
    val cfg = new Configuration(c)

    // Set on the copy, so the caller's configuration is untouched; it maps the ggfs scheme to the
    // GGFS Hadoop v1 implementation.
    cfg.set("fs.ggfs.impl", classOf[GridGgfsHadoopFileSystem].getCanonicalName)

    private def rootPath = new Path(baseUri.toString)

    private val disconnectedGuard = new AtomicBoolean(false)

    override def disconnected = disconnectedGuard.get

    /**
     * Gets Hadoop file system for the base URI.
     */
    private lazy val fs = FileSystem.get(baseUri, cfg, baseUri.getUserInfo)

    /**
     * Gets content summary.
     *
     * @param f path.
     * @return Content summary for given path.
     */
    def contentSummary(f: Path) = fs.getContentSummary(f)

    def disconnect(): Unit = {
        // compareAndSet lets close run at most once, even with repeated or concurrent calls.
        if (disconnectedGuard.compareAndSet(false, true)) {
            fs.close()
        }
    }

    @impl val protocol = HDFS

    @impl val name = baseUri.getHost

    @impl val root = new VisorHadoopFile(this, rootPath, fs).cached

    @impl def spaceMetrics: (Long, Long, Long) = {
        // A disconnected instance does not query the closed handle and reports -1 in every slot.
        if (disconnected) {
            (-1L, -1L, -1L)
        } else {
            val summary = contentSummary(rootPath)

            // Free space is quota minus consumed when a quota is set, so quota 100 and consumed 30
            // give (100, 30, 70); without a quota, total and free are -1.
            val spaceTotal = summary.getSpaceQuota
            val spaceUsed = summary.getSpaceConsumed

            (spaceTotal, spaceUsed, if (spaceTotal < 0) -1L else spaceTotal - spaceUsed)
        }
    }

    @impl val separatorChar = '/'

    /**
     * Built the same way as the registry key in connect, so fullName equals that key.
     */
    override val fullName = new URI (
        baseUri.getScheme,
        baseUri.getUserInfo,
        baseUri.getHost,
        baseUri.getPort,
        null,
        null,
        null
    ).toString

    override def equals(other: Any): Boolean = other match {
        // Compares the whole base URI, path included, so two instances under one registry key may
        // differ; hashCode uses the same URI to stay consistent.
        case ggfs: VisorHadoopFileSystem => baseUri.compareTo(ggfs.baseUri) == 0
        case _ => false
    }

    override def hashCode(): Int = baseUri.hashCode
}
