/*
 * Provides the GGFS variant of the Hadoop-backed file system, along with a registry that keeps one
 * connected instance per GGFS name. `connect` first returns a cached instance if there is one.
 * Otherwise it builds a Hadoop Configuration aimed at the description's TCP endpoint, creates the
 * instance and caches it. `disconnect` removes an instance from the registry and then closes it.
 * Every registry change happens under a single lock, while `allGgfs` reads the volatile map
 * without locking.
 */
package org.renvano.visor.fs.hadoop

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.gui.model.VisorGgfs
import org.renvano.visor.utils.VisorDebug

/**
 * GGFS file system implementation.
 *
 * @param name File system name.
 * @param baseUri URI with particular file system scheme.
 * @param c configuration.
 */
class VisorGgfsFileSystem(
    override val name: String,
    baseUri: URI,
    c: Configuration
) extends VisorHadoopFileSystem(baseUri, c) {
    override val protocol = GGFS
}

// Companion object to manage multiple instances.
object VisorGgfsFileSystem {
    /** Global lock on operations with GGFS. */
    private val lock = new Object()

    /** Map of instances. */
    @volatile private var ggfss = Map.empty[String, VisorGgfsFileSystem]

    /**
     * @return Sequence of active GGFS file systems.
     */
    def allGgfs(): Seq[VisorGgfsFileSystem] = {
        // Takes the current immutable map, so later connects or disconnects do not alter the
        // returned sequence.
        ggfss.values.toSeq
    }

    /**
     * Connect to GGFS.
     *
     * @param desc description of GGFS file system.
     * @return Opened file system.
     */
    def connect(desc: VisorGgfs): VisorGgfsFileSystem = {
        assert(desc != null)
        assert(desc.tcpEndpoint().isDefined)

        val key = desc.name()

        // Lookup and insert share the lock, so two concurrent connects for the same name end with
        // a single cached instance.
        lock.synchronized {
            ggfss.get(key) match {
                case Some(ggfs) => ggfs
                case None =>
                    val (host, port) = desc.tcpEndpoint().get

                    val cfg = new Configuration(true)

                    // Endpoint keys are scoped by GGFS name, so for name "g" the host is stored
                    // under "fs.ggfs.g.endpoint.host".
                    cfg.set(String.format("fs.ggfs.%s.endpoint.type", desc.name), "tcp")
                    cfg.set(String.format("fs.ggfs.%s.endpoint.host", desc.name), host)
                    cfg.setInt(String.format("fs.ggfs.%s.endpoint.port", desc.name), port)

                    cfg.setBoolean("fs.ggfs.management.connection", true)

                    // The URI carries the ggfs scheme, the GGFS name as authority and "/" as path.
                    val ggfs = new VisorGgfsFileSystem(
                        desc.name(),
                        new URI(GGFS.toString, desc.name(), "/", null, null),
                        cfg
                    )

                    ggfss += key -> ggfs

                    ggfs
            }
        }
    }

    /**
     * Disconnect from GGFS.
     *
     * @param ggfs GGFS to disconnect.
     */
    def disconnect(ggfs: VisorGgfsFileSystem) {
        assert(ggfs != null)

        lock.synchronized {
            // Removes by instance rather than by key, so a different instance cached under the
            // same name stays registered.
            ggfss = ggfss.filter(_._2 != ggfs)
        }

        // Closing runs outside the lock, and any exception is only printed, so disconnect itself
        // never throws from closing.
        try {
            ggfs.disconnect()
        }
        catch {
            case e: Exception => VisorDebug.printStackTrace(e)
        }
    }
}
