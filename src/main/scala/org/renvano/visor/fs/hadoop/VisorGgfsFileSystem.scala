/*
 * Wraps a GGFS endpoint as a Visor file system built on the Hadoop-based one, and keeps a registry
 * of live connections keyed by GGFS name. The connect method reuses a registered instance or
 * builds a Hadoop Configuration for the TCP endpoint, trying a second host on IOException. The
 * disconnect method drops an instance from the registry before closing it. All registry writes
 * happen under one lock, while the volatile immutable map lets allGgfs read without it.
 */
package org.renvano.visor.fs.hadoop

import java.io.IOException
import java.net.URI

import org.apache.hadoop.conf._
import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.gui.model.data.VisorGgfs
import org.renvano.visor.utils.VisorDebug

/**
 * Interface to provide an access to GGFS file system.
 */
class VisorGgfsFileSystem(
    override val name: String,
    baseUri: URI,
    c: Configuration
)
    extends VisorHadoopFileSystem(baseUri, c) {
    /** Protocol for the file system. */
    override val protocol = GGFS
}

/**
 * GGFS file system implementation.
 */
object VisorGgfsFileSystem {
    /** All `VisorGgfsFileSystem` instances. */
    @volatile private var ggfss = Map.empty[String, VisorGgfsFileSystem]
    
    /** Object used as mutex for synchronization. */
    private val lock = new Object()

    /**
     * @return All `VisorGgfsFileSystem` instances.
     */
    def allGgfs: Seq[VisorGgfsFileSystem] = ggfss.values.toSeq

    /**
     * Connect to GGFS.
     *
     * @param desc GGFS descriptor.
     * @return Previously registered or new `VisorGgfsFileSystem` instance.
     */
    def connect(desc: VisorGgfs): VisorGgfsFileSystem = {
        assert(desc != null)
        assert(desc.tcpEndpoint.isDefined)

        val key = desc.name

        // Lookup and insert share the lock, so concurrent connects for the same name yield one
        // instance.
        lock.synchronized {
            // Check if ggfs was registered already.
            ggfss.get(key) match {
                case Some(ggfs) => ggfs

                case None =>
                    val (host, port) = desc.tcpEndpoint.get

                    val ggfs = try {
                        connect(desc.name, host, port)
                    }
                    catch {
                        // Only an IOException triggers the retry, and only when a connection host
                        // is known; otherwise the first error propagates and nothing is
                        // registered.
                        case e: IOException =>
                            // Try use connection host when primary host is unreachable.
                            desc.connectionHost match {
                                case Some(cnnHost) =>
                                    connect(desc.name, cnnHost, port)

                                case _ => throw e
                            }
                    }

                    ggfss += key -> ggfs

                    ggfs
            }
        }
    }

    /**
     * Endpoint settings are keyed by the GGFS name, so several GGFS instances can be configured
     * side by side; for name "g" the host goes under fs.ggfs.g.endpoint.host.
     */
    def connect(name: String, host: String, port: Int): VisorGgfsFileSystem = {
        // Register GGFS file system.
        val cfg = new Configuration(true)

        cfg.set("fs.ggfs.%s.endpoint.type".format(name), "tcp")
        cfg.set("fs.ggfs.%s.endpoint.host".format(name), host)
        cfg.setInt("fs.ggfs.%s.endpoint.port".format(name), port)
        cfg.setBoolean("fs.ggfs.management.connection", true)

        // The URI has scheme ggfs, the GGFS name as authority and root path "/".
        new VisorGgfsFileSystem(name, new URI(GGFS.toString, name, "/", null, null), cfg)
    }

    /**
     * Disconnect specified ggfs.
     *
     * @param ggfs - previously connected file system.
     */
    def disconnect(ggfs: VisorGgfsFileSystem) {
        assert(ggfs != null)

        lock.synchronized {
            // Removal matches by equals, that is protocol and name, and happens before closing, so
            // allGgfs stops returning it; a failed disconnect is only printed through VisorDebug.
            ggfss = ggfss.filter(_._2 != ggfs)
        }

        try {
            ggfs.disconnect()
        }
        catch {
            case e: Exception => VisorDebug.printStackTrace(e)
        }
    }

    /**
     * Disconnect all connected GGFS file systems.
     */
    def disconnectAll() {
        lock.synchronized {
            ggfss.values.foreach(ggfs => {
                try {
                    ggfs.disconnect()
                }
                catch {
                    case e: Exception => VisorDebug.printStackTrace(e)
                }
            })

            // The registry is emptied even if a disconnect throws, so the next connect for any
            // name builds a new instance.
            ggfss = Map.empty
        }
    }
}
