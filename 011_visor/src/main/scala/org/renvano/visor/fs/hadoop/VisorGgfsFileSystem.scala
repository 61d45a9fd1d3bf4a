package org.renvano.visor.fs.hadoop

import org.apache.hadoop.conf.Configuration
import java.io.IOException
import java.net.URI
import java.util.concurrent.locks.ReentrantLock
import org.renvano.grid.kernal.visor.gui.dto.VisorGgfsEndpoint
import org.renvano.visor.fs.VisorFileProtocol
import org.renvano.visor.gui.VisorGuiUtils.spawn
import org.renvano.visor.utils._

/**
 * GGFS file system implementation.
 */
class VisorGgfsFileSystem(
    override val name: String,
    baseUri: URI,
    c: Configuration)
    extends VisorHadoopFileSystem(baseUri, c) {
    /** File system protocol. */
    override val protocol = VisorFileProtocol.GGFS
}

/**
 * Companion object.
 */
object VisorGgfsFileSystem {
    /** Lock for thread-safe access to file systems data. */
    private val lock = new ReentrantLock(true)

    /** Discovered GGFSes. */
    @volatile private var ggfss = Map.empty[String, VisorGgfsFileSystem]

    /**
     * @return All connected GGFSes.
     */
    def allGgfs: Seq[VisorGgfsFileSystem] = ggfss.values.toSeq

    /**
     * Do connect to GGFS via Hadoop API.
     *
     * @param endpoint GGFS connection endpoint.
     * @param router Optional router address.
     * @return Newly created GGFS.
     * @throws IOException If connection failed.
     */
    def connect(endpoint: VisorGgfsEndpoint, router: Option[String]): VisorGgfsFileSystem = {
        assert(endpoint != null)

        val key = endpoint.ggfsName

        lock.lock()

        val ggfsOpt = try {
            ggfss.get(key)
        }
        finally {
            lock.unlock()
        }

        ggfsOpt match {
            case Some(ggfs) => ggfs

            case None =>
                // The lock is not held while connecting, so a slow connection does not block other
                // callers; the map is updated only after a connection succeeds.
                val ggfs =
                    try
                        doConnect(endpoint.ggfsName, endpoint.gridName, endpoint.hostName, endpoint.port)
                    catch {
                        // Only an IOException from the direct host triggers one retry through the
                        // router address on the same port; a failure there propagates.
                        case e: IOException =>
                            router match {
                                case Some(addr) => doConnect(endpoint.ggfsName, endpoint.gridName, addr, endpoint.port)
                                case None => throw e
                            }
                    }

                lock.lock()

                val res = try {
                    // Keeps any entry stored under the same GGFS name in the meantime.
                    ggfss.get(key) match {
                        case Some(old) => old
                        case None =>
                            ggfss += key -> ggfs

                            ggfs
                    }
                }
                finally {
                    lock.unlock()
                }

                if (res ne ggfs)
                    try {
                        ggfs.disconnect()
                    }
                    catch {
                        case e: Exception => VisorDebug.printStackTrace(e)
                    }

                res
        }
    }

    /**
     * Do connect to GGFS via Hadoop API w/o lock.
     *
     * @param ggfsName GGFS name.
     * @param gridName Grid name.
     * @param hostName GGFS endpoint host name.
     * @param port GGFS port.
     * @return Newly created GGFS.
     */
    private def doConnect(ggfsName: String, gridName: String, hostName: String, port: Int): VisorGgfsFileSystem = {
        val cfg = new Configuration(true)

        cfg.setBoolean("fs.ggfs.management.connection", true)

        val addr = hostName + ":" + port

        // Null names are left out of the authority, e.g. ggfsName "data", gridName null, host "h",
        // port 500 gives "data@h:500".
        val authority =
            if (ggfsName == null && gridName == null)
                addr
            else if (ggfsName == null)
                ":" + gridName + "@" + addr
            else if (gridName == null)
                ggfsName + "@" + addr
            else
                ggfsName + ":" + gridName + "@" + addr

        new VisorGgfsFileSystem(ggfsName, new URI(VisorFileProtocol.GGFS.toString, authority, "/", null, null), cfg)
    }

    /**
     * Do disconnect specified GGFS.
     *
     * @param ggfs GGFS file system to disconnect.
     */
    def disconnect(ggfs: VisorGgfsFileSystem) {
        assert(ggfs != null)

        lock.lock()

        try {
            // Removes every key mapped to this instance, so it is unregistered even if
            // disconnecting below fails.
            ggfss = ggfss.filter(_._2 != ggfs)
        }
        finally {
            lock.unlock()
        }

        try {
            ggfs.disconnect()
        }
        catch {
            // Disconnect errors are only logged, not rethrown.
            case e: Exception => VisorDebug.printStackTrace(e)
        }
    }

    /**
     * Disconnect all connected GGFSes.
     */
    def disconnectAll() {
        var oldGgfss = Map.empty[String, VisorGgfsFileSystem]

        lock.lock()

        try {
            // Swapping in an empty map under the lock means later connects start fresh.
            oldGgfss = ggfss

            ggfss = Map.empty[String, VisorGgfsFileSystem]
        }
        finally {
            lock.unlock()
        }

        // Disconnects run on a spawned thread, outside the lock; each failure is caught so the
        // rest still disconnect.
        spawn(oldGgfss.values.foreach(ggfs =>
            try {
                ggfs.disconnect()
            }
            catch {
                case e: Throwable => VisorDebug.printStackTrace(e)
            }
        ))
    }
}
