package org.renvano.visor.fs.ggfs

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.fs.hadoop.VisorHadoopFileSystem
import org.renvano.visor.gui.model.VisorGgfs
import org.renvano.visor.utils._

/**
 * Visor GGFS file system.
 */
class VisorGgfsFileSystem(
    override val name: String,
    baseUri: URI,
    c: Configuration
) extends VisorHadoopFileSystem(baseUri, c) {
    /** File system protocol. */
    override val protocol = GGFS
}

/**
 * Visor GGFS file system companion object.
 */
object VisorGgfsFileSystem {
    /** Mutex. */
    private val lock = new Object()

    /** Name to file system map. */
    @volatile private var ggfss = Map.empty[String, VisorGgfsFileSystem]

    /**
     * Gets all GGFS instances.
     *
     * @return Sequence of GGFS instances.
     */
    def allGgfs = ggfss.values.toSeq

    /**
     * Connects to GGFS with the given name.
     *
     * @param desc GGFS description.
     * @return Already connected GGFS with given name or newly created one.
     */
    def connect(desc: VisorGgfs): VisorGgfsFileSystem = {
        assert(desc != null)
        assert(desc.tcpEndpoint.isDefined)

        val key = desc.name

        // Check and insert under one lock so concurrent connects for one name share a single
        // instance.
        lock.synchronized {
            // Keyed by name only, so an existing instance is returned even if desc's endpoint
            // differs.
            ggfss.get(key) match {
                case Some(x) =>
                    x

                case None =>
                    // The URI has the GGFS scheme, the TCP endpoint as authority and a root path.
                    val ggfs = new VisorGgfsFileSystem(
                        desc.name,
                        new URI(GGFS.toString, desc.tcpEndpoint.get, "/", null, null),
                        new Configuration(true)
                    )

                    ggfss += key -> ggfs

                    ggfs
            }
        }
    }

    /**
     * Disconnects given file system.
     *
     * @param ggfs File system to disconnect.
     */
    def disconnect(ggfs: VisorGgfsFileSystem) {
        assert(ggfs != null)

        // Remove GGFS instance locally.
        lock.synchronized {
            // Removes by value; replacing the map keeps lock-free reads in allGgfs consistent.
            ggfss = ggfss.filter(_._2 != ggfs)
        }

        // Runs outside the lock; failures are ignored and printed only in debug mode.
        try {
            ggfs.disconnect()
        }
        catch {
            case e: Exception => if (VisorDebug.DEBUG) e.printStackTrace()
        }
    }
}
