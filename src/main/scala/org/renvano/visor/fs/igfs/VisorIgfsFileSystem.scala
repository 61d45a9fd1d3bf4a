package org.renvano.visor.fs.igfs

import org.apache.ignite.{IgniteCheckedException, IgniteException}
import org.apache.ignite.configuration.FileSystemConfiguration.DFLT_USER_NAME
import org.apache.ignite.igfs._
import org.apache.ignite.internal.igfs.common._
import org.apache.ignite.internal.processors.igfs.{IgfsHandshakeResponse, IgfsInputStreamDescriptor, IgfsModeResolver, IgfsStatus}
import org.apache.ignite.internal.util.future.GridFutureAdapter
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.util.{IgniteUtils => U}
import org.apache.ignite.internal.visor.igfs.VisorIgfsEndpoint
import org.renvano.visor.fs.{VisorFileCached, VisorFileProtocol, VisorFileSystem, VisorSeekableInputStream}
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.fs.VisorFileUtils.checkAvailable

import java.io._
import java.net.{Socket, URI, InetSocketAddress}
import java.nio.file.{NoSuchFileException, DirectoryNotEmptyException}
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.{ReentrantReadWriteLock, ReentrantLock}
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConversions._

/**
 * Future of a request sent to IGFS, with optional target buffer for read results.
 */
private class VisorIgfsFuture extends GridFutureAdapter[Object] {
    /** Buffer where result should be placed on completion. */
    var outputBuffer: Array[Byte] = null

    /** Position inside output buffer. */
    var outputOffset: Int = 0

    /** Maximum allowed output length. */
    var outputLength: Int = 0

    /** Read future. */
    var read: Boolean = false

    /**
     * Convert exception.
     *
     * @param ge Grid exception.
     * @return IO exception.
     */
    private def unwrap(ge: IgniteCheckedException): Throwable = {
        // Follows nested IgniteCheckedException causes down to the first cause that is not one, so
        // callers see the underlying IOException or other error instead of the wrapper.
        val cause = ge.getCause

        cause match {
            // No cause means the message is all there is, so it is wrapped in a plain IOException.
            case null ⇒ new IOException(ge.getMessage)
            case ioe: IOException ⇒ ioe
            case ice: IgniteCheckedException ⇒ unwrap(ice)
            case e ⇒ e
        }
    }

    /**
     * Gets result of future, unwrapping grid exceptions.
     */
    @throws(classOf[IOException])
    def get2(): Object = {
        // Any non-Ignite error from get passes through unchanged; only IgniteCheckedException is
        // unwrapped.
        try
            get
        catch {
            case e: IgniteCheckedException ⇒
                throw unwrap(e)
        }
    }
}

/**
 * IGFS stream.
 */
private trait VisorIgfsStream extends Closeable {
    /** Stream ID used by IGFS to distinguish different stream. */
    def streamId: Long

    /** Closed flag. */
    @volatile protected var closed: Boolean = false

    /** Flag indicating the connection has been broken. */
    @volatile protected var connBroken: Boolean = false

    /**
     * Sets closed state.
     *
     * @param broken Flag indicating the connection has been broken.
     */
    protected def markClosed(broken: Boolean) {
        // Only the first transition counts, so a stream closed normally keeps reporting "closed"
        // even if the connection breaks later.
        if (!closed) {
            closed = true
            connBroken = broken
        }
    }

    /**
     * Perform stream close operation.
     */
    @throws(classOf[IOException])
    protected def doClose()

    /**
     * Closes stream.
     */
    @throws(classOf[IOException])
    override def close() {
        // Serialises concurrent close calls so doClose runs at most once per stream.
        synchronized {
            if (closed)
                return

            try
                doClose()
            finally
                // Marked closed in finally, so a failing doClose still leaves the stream closed
                // and a repeated close does nothing.
                markClosed(broken = false)
        }
    }

    /**
     * Callback invoked when the stream is being closed due to connection breakage.
     */
    def onClose() {
        markClosed(broken = true)
    }

    /** Error occurred during async operation. */
    @volatile var err: IOException = null

    /**
     * Ensure stream is open.
     */
    @throws(classOf[IOException])
    protected def checkState() {
        // The closed state is checked before the asynchronous error, so a closed stream reports
        // closure, not the server error.
        if (closed)
            if (connBroken)
                throw new IOException(s"Server connection was lost [stream ID=$streamId]")
            else
                throw new IOException(s"Stream has been closed [stream ID=$streamId]")

        // Set by the reader thread when the server reports an error for this stream, for example
        // after a write it never acknowledges.
        if (err != null)
            throw err
    }
}

/**
 * Seekable and positionable IGFS input stream implementation.
 *
 * @param fs File system.
 * @param streamId Stream ID.
 * @param limit Read limit.
 */
private class VisorIgfsInputStream(
    fs: VisorIgfsFileSystem,
    @impl val streamId: Long,
    limit: Long
) extends InputStream with VisorSeekableInputStream with VisorIgfsStream {
    /** Read position. */
    private var position: Long = 0

    /** Mark position. */
    private var markPos: Long = -1

    /**
     * Check read limit.
     *
     * @return {@code true} if read limit is reached.
     */
    private def eof(): Boolean = limit == position

    @throws(classOf[IOException])
    override def read(b: Array[Byte], off: Int, len: Int): Int = {
        checkState()

        // Reads at most the bytes left before limit, e.g. limit 100, position 90, len 50 gives
        // len0 10; position becomes 100 and the next read returns -1.
        val rmz = if (eof()) -1 else if (len == 0) 0 else {
            val len0 = math.min(limit - position, len).toInt

            // Blocks until the server answers; the data lands in b starting at off.
            fs.readData(b, streamId, position, off, len0)

            val newPos = position + len0

            position = if (newPos > limit) limit else newPos

            len0
        }

        rmz
    }

    @throws(classOf[IOException])
    override def read(): Int = {
        checkState()

        if (eof())
           -1
        else {
            val b = new Array[Byte](1)

            if (read(b, 0, 1) == -1)
                -1
            else
                // Masks to 0..255 so a 0xFF byte is not confused with the -1 end-of-stream marker.
                b(0) & 0xFF
        }
    }

    override def mark(readlimit: Int) {
        // The read limit is ignored because marking only records a position; reset never needs
        // buffered data.
        markPos = position
    }

    override def markSupported(): Boolean = {
        true
    }

    @throws(classOf[IOException])
    override def reset() {
        checkState()

        // -1 means mark has never been called.
        if (markPos == -1)
            throw new IOException("Stream was not marked.")

        position = markPos
    }

    @throws(classOf[IOException])
    override def seek(pos: Long) {
        // Only enforced when assertions are enabled.
        assert(pos >= 0, "Position must be non-negative")

        checkState()

        // Seeking past the end clamps to limit, so a later read returns -1.
        position = if (pos > limit) limit else pos
    }

    @throws(classOf[IOException])
    override def skip(n: Long): Long = {
        checkState()

        val oldPos = position

        // Skipping past the end stops at limit and returns the bytes actually skipped, e.g.
        // position 90, limit 100, n 50 returns 10.
        position = if (n <= limit - position) position + n else limit

        position - oldPos
    }

    @throws(classOf[IOException])
    @impl protected def doClose() {
        fs.closeStream(streamId)
    }
}

/**
 * Output stream to store data into grid with separate blocks.
 *
 * @param fs File system.
 * @param streamId Stream ID.
 */
private class VisorIgfsOutputStream(
    fs: VisorIgfsFileSystem,
    @impl val streamId: Long
) extends OutputStream with VisorIgfsStream {
    @throws(classOf[IOException])
    override def write(b: Array[Byte], off: Int, len: Int) {
        checkState()

        // Does not wait for the server; a write error comes back later through err and is thrown
        // by the next checkState.
        fs.writeData(b, streamId, off, len)
    }

    @throws(classOf[IOException])
    override def write(b: Int) {
        // Only the low 8 bits of b are written, as the OutputStream contract requires.
        write(Array(b.asInstanceOf[Byte]))
    }

    @throws(classOf[IOException])
    @impl protected def doClose() {
        fs.closeStream(streamId)
    }
}

/**
 * Registry of connected IGFS file systems.
 */
object VisorIgfsFileSystem {
    /** Connections lock. */
    private val lock = new ReentrantLock(true)

    /** Active IGFS. */
    private var igfss = Map.empty[String, VisorIgfsFileSystem]

    /**
     * @return All active file systems.
     */
    def allIgfs: Seq[VisorIgfsFileSystem] = {
        // Fair lock, so waiting callers get the registry in arrival order.
        lock.lock()

        try {
            // Remove disconnected hosts from connection list.
            igfss = igfss.filter(conn ⇒ {
                val igfs = conn._2

                if (checkAvailable(igfs))
                    true
                else {
                    VisorDebug.suppress(igfs.disconnect())

                    false
                }
            })

            igfss.values.toSeq
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * Connect Visor to IGFS file system.
     *
     * @param endpoint IGFS endpoint.
     * @param router Optional host to connect through if direct connection fails.
     */
    @throws(classOf[IOException])
    def connect(endpoint: VisorIgfsEndpoint, router: Option[String]): VisorIgfsFileSystem = {
        assert(endpoint != null)

        val key = endpoint.getAuthority

        lock.lock()

        try {
            val conn = igfss.get(key)

            conn match {
                // One connection per endpoint authority; repeated connects share it.
                case Some(c) ⇒ c

                case None ⇒
                    val igfs = try {
                        new VisorIgfsFileSystem(endpoint)
                    }
                    catch {
                        // Any failure of the direct connection falls back to the router host on
                        // the same port; without a router the original error is rethrown.
                        case e: Throwable ⇒ router match {
                            case Some(r) ⇒ new VisorIgfsFileSystem(endpoint.getGridName, endpoint.getIgfsName, r, endpoint.getPort)
                            case None ⇒ throw e
                        }
                    }

                    igfss += (key → igfs)

                    igfs
            }
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * Disconnect Visor from IGFS.
     *
     * @param igfs IGFS.
     */
    def disconnect(igfs: VisorIgfsFileSystem) {
        assert(igfs != null)

        lock.lock()

        try {
            igfss -= igfs.authority
        }
        finally {
            lock.unlock()
        }

        // Disconnected outside the lock so a slow shutdown does not block other registry callers.
        VisorDebug.suppress(igfs.disconnect())
    }

    /**
     * Disconnect Visor from all IGFS.
     */
    def disconnectAll() {
        var oldIgfss = Map.empty[String, VisorIgfsFileSystem]

        lock.lock()

        try {
            // The map is swapped under the lock and the old connections are shut down afterwards,
            // again outside the lock.
            oldIgfss = igfss
            igfss = Map.empty[String, VisorIgfsFileSystem]
        }
        finally {
            lock.unlock()
        }

        oldIgfss.values foreach (igfs ⇒ VisorDebug.suppress(igfs.disconnect()))
    }
}

/**
 * IGFS file system implementation.
 */
@throws(classOf[IOException])
class VisorIgfsFileSystem(
    /** Grid name. */
    gridName: String,

    /** IGFS name. */
    igfsName: String,

    /** Host name. */
    hostName: String,

    /** Port number. */
    port: Int) extends VisorFileSystem {
    /**
     * @param ep IGFS endpoint.
     */
    def this(ep: VisorIgfsEndpoint) = this(ep.getGridName, ep.getIgfsName, ep.getHostName, ep.getPort)

    /** Request futures map. */
    private[this] val reqMap = new ConcurrentHashMap[Long, VisorIgfsFuture]

    /** Open streams map. */
    private[this] val ioMap = new ConcurrentHashMap[Long, VisorIgfsStream]

    /** Lock for writes to output stream. */
    private[this] val monitor = new Object

    /** Client socket. */
    private[this] val sock: Socket = new Socket

    /** Message marshaller. */
    private[this] val marsh: IgfsMarshaller = new IgfsMarshaller

    /** Request ID counter. */
    private[this] val reqIdCnt: AtomicLong = new AtomicLong

    try {
        // Connects before the data streams below are created, since they come from this socket.
        sock.connect(new InetSocketAddress(hostName, port))
    }
    catch {
        case e: IOException ⇒
            throw new IOException(s"Visor failed to connect to IGFS endpoint [host=$hostName, port=$port]", e)
    }

    /** Output stream to sent data. */
    private[this] val out = new IgfsDataOutputStream(new BufferedOutputStream(sock.getOutputStream))

    /** Input stream to read responses. */
    private[this] val in = new IgfsDataInputStream(sock.getInputStream)

    private val busyLock = new ReentrantReadWriteLock

    @volatile private var stopping = false

    private[this] val reader = new Thread {
        /** Header of response. */
        private val hdrRsp = new Array[Byte](IgfsMarshaller.HEADER_SIZE)

        /** Header of response. */
        private val hdrRes = new Array[Byte](9)

        private def msg(ge: IgniteException): String = {
            val msg = ge.getMessage

            // Keeps only the first line of the server message; a null message stays null.
            if (msg == null) msg else msg.lines.next()
        }

        override def run() {
            var err: Throwable = null

            try {
                while (!Thread.currentThread().isInterrupted) {
                    // Every response starts with a fixed-size header; its request ID selects the
                    // waiting future.
                    in.readFully(hdrRsp)

                    val reqId = U.bytesToLong(hdrRsp, 0)

                    // Process error responses.
                    if (reqId == -1) {
                        // Error response always contains single long value.
                        in.readFully(hdrRes)

                        // Byte 4 of this header is the error flag; for this kind of response it
                        // must be set.
                        assert(hdrRes(4) != 0)

                        val errBytes = in.readUTF()

                        // The error code is read only to keep the stream aligned and is not used.
                        in.readInt()

                        val evictedStreamId = in.readLong()

                        // Attaches the error to the stream so its next operation throws it.
                        val evicted = ioMap.get(evictedStreamId)

                        if (evicted != null)
                            evicted.err = new IOException(errBytes)

                        //Otherwise it's normal response.
                    }
                    else {
                        val fut = reqMap.remove(reqId)

                        if (fut == null)
                            // Thrown outside the per-request try, so it ends the loop and close0
                            // fails every pending request.
                            throw new IOException(s"Failed to read response from server: no response for requestId: $reqId")

                        try {
                            val cmd = IgfsIpcCommand.valueOf(U.bytesToInt(hdrRsp, 8))

                            var res: Object = null

                            if (fut.read) {
                                in.readFully(hdrRes)

                                // Read responses carry their own header: byte 4 is the error flag,
                                // bytes 5 to 8 the block length.
                                val hasErr = hdrRes(4) != 0

                                if (hasErr) {
                                    val errBytes = in.readUTF()
                                    val errCode = in.readInt()

                                    IgfsControlResponse.throwError(errCode, errBytes)
                                }

                                val blockLen = U.bytesToInt(hdrRes, 5)

                                // The server may return more than the caller's buffer holds; e.g.
                                // blockLen 100 and outputLength 60 copies 60 bytes into the buffer
                                // and the remaining 40 into a separate array.
                                val readLen = Math.min(blockLen, fut.outputLength)
                                if (readLen > 0) {
                                    /*
                                     * Read data directly into passed output buffer.
                                     */
                                    assert(fut.outputBuffer != null)

                                    in.readFully(fut.outputBuffer, fut.outputOffset, readLen)
                                }

                                // The surplus must still be consumed, otherwise the next header
                                // would be read from the middle of this block.
                                if (readLen != blockLen) {
                                    /*
                                     * Extra data was received, will need to read it
                                     * into pre-allocated buffer.
                                     */
                                    val buf = new Array[Byte](blockLen - readLen)

                                    in.readFully(buf)

                                    res = buf
                                }
                            }
                            else {
                                val msg0 = marsh.unmarshall(cmd, hdrRsp, in)

                                msg0 match {
                                    case rsp: IgfsControlResponse ⇒
                                        if (rsp.hasError) {
                                            try
                                                rsp.throwError()
                                            catch {
                                                case e: IgfsDirectoryNotEmptyException ⇒
                                                    throw new DirectoryNotEmptyException(msg(e))

                                                case e: IgfsPathNotFoundException ⇒
                                                    throw new NoSuchFileException(msg(e))
                                            }
                                        }

                                        res = rsp.response

                                    case _ ⇒
                                        throw new IllegalStateException(unexpected("IgfsControlResponse", msg0))
                                }
                            }

                            fut.onDone(res)
                        }
                        catch {
                            // A failure while handling one response completes only that future;
                            // the loop continues with the next header.
                            case e: Throwable ⇒ fut.onDone(e)
                        }
                    }
                }
            }
            catch {
                case e: Throwable ⇒ err = e
            }
            finally {
                // Runs however the loop ends, including EOF or socket errors after disconnect, and
                // fails all outstanding work with the error.
                close0(err)
            }
        }
    }

    // Daemon so an open connection does not keep the JVM alive.
    reader.setDaemon(true)
    // Started before the handshake because a send only completes once this thread reads the
    // response.
    reader.start()

    /** Connect to the target file system. */
    val req = new IgfsHandshakeRequest

    req.igfsName(igfsName)

    /** Block size reported by handshake. */
    private[this] val blockSize = try send(req).get2() match {
        case res: IgfsHandshakeResponse ⇒ res.blockSize()

        case s ⇒ throw new IllegalStateException(unexpected("IgfsHandshakeResponse", s))
    } catch { case e: Throwable ⇒ disconnect(); throw e }

    private[this] val modeRslvr: IgfsModeResolver = try send(new IgfsModeResolverRequest).get2() match {
        // A null resolver is allowed; mode then returns None.
        case null ⇒ null

        case modeRslvr: IgfsModeResolver ⇒ modeRslvr

        case s ⇒ throw new IllegalStateException(unexpected("IgfsModeResolver", s))
    } catch { case e: Throwable ⇒ disconnect(); throw e }

    /** IGFS name. */
    @impl def name: String = igfsName

    /** Protocol. */
    override val protocol = VisorFileProtocol.IGFS

    /** Separator char. */
    @impl val separatorChar = '/'

    /** Endpoint address. */
    val addr =  hostName + ":" + port

    /** Authority. */
    val authority =
        // Examples with host h and port 10500: no names gives "h:10500", igfsName "fs" only gives
        // "fs@h:10500", both with gridName "g" gives "fs:g@h:10500".
        if (igfsName == null && gridName == null)
            addr
        else if (igfsName == null)
            gridName + "@" + addr
        else if (gridName == null)
            igfsName + "@" + addr
        else
            igfsName + ":" + gridName + "@" + addr

    /** Full IGFS name. */
    override val fullName = new URI(VisorFileProtocol.IGFS.toString, authority, "/", null, null).toString

    /** Root path. */
    @impl val root: VisorFileCached = new VisorIgfsFile(this, new IgfsPath("/")).cached

    /**
     * @return Whether connection is not being closed.
     */
    override def connected: Boolean =
        !stopping

    /**
     * Disconnect this Visor from remote endpoint.
     */
    def disconnect() {
        close0(null)

        try {
            reader.interrupt()
            // Waits for the reader to finish so no responses are handled after disconnect returns.
            reader.join()
        }
        catch {
            // Restores the interrupt flag for the caller.
            case ignored: InterruptedException ⇒ Thread.currentThread().interrupt()
        }
    }

    @throws(classOf[IOException])
    private[this] def send(msg: IgfsMessage, outBuf: Array[Byte] = null, outOff: Int = 0, outLen: Int = 0): VisorIgfsFuture = {
        // Only READ_BLOCK may carry a target buffer, since only the reader's read branch copies
        // into it.
        assert(outBuf == null || msg.command() == IgfsIpcCommand.READ_BLOCK)

        // tryLock fails while close0 holds the write lock, so senders fail fast instead of waiting
        // for a closing connection.
        if (busyLock.readLock().tryLock()) {
            try {
                if (stopping)
                    throw new IOException("Failed to send message (client is being concurrently closed).")

                val reqId = reqIdCnt.getAndIncrement

                val fut = new VisorIgfsFuture

                fut.outputBuffer = outBuf
                fut.outputOffset = outOff
                fut.outputLength = outLen
                fut.read = msg.command() == IgfsIpcCommand.READ_BLOCK

                // Registered before the request is written, because the reader may receive the
                // response before send returns.
                val oldFut = reqMap.putIfAbsent(reqId, fut)

                assert(oldFut == null)

                val hdr = IgfsMarshaller.createHeader(reqId, msg.command())

                try {
                    // One frame at a time on the shared output, so concurrent sends and writes
                    // cannot interleave header and body bytes.
                    monitor.synchronized {
                        marsh.marshall(msg, hdr, out)

                        out.flush()
                    }
                }
                catch {
                    case e: Throwable ⇒
                        // On write failure the future is removed and completed with the error, so
                        // the caller sees it from get2 rather than from send.
                        reqMap.remove(reqId, fut)

                        fut.onDone(e)
                }

                fut
            }
            finally {
                busyLock.readLock().unlock()
            }
        }
        else
            throw new IOException("Failed to send message (client is being concurrently closed).")
    }

    def close0(err: Throwable) {
        // The write lock waits for in-flight sends to release their read locks; after stopping is
        // set no new send gets past the check.
        busyLock.writeLock().lock()

        try {
            if (stopping)
                // Only the first call does the cleanup.
                return

            stopping = true
        }
        finally {
            busyLock.writeLock().unlock()
        }

        // Clean up resources.
        U.closeQuiet(out)

        // Closing the socket makes the reader's blocking readFully fail, which ends its loop.
        if (sock != null)
            sock.close()

        // Send error to all pending requests.
        val e =
            if (err == null)
                new IOException("Failed to perform request (connection was concurrently closed before response is received)")
            else
                err

        // Each pending caller blocked in get2 is released with this error.
        reqMap.values().foreach(fut ⇒ fut.onDone(e))

        // Will no longer accept requests.
        reqMap.clear()

        // Open streams are marked broken so their next operation reports a lost connection.
        ioMap.values().foreach(x ⇒ x.onClose())

        ioMap.clear()
    }

    /**
     * Ensure socket is connected.
     *
     * @param cmd Command.
     */
    private[this] def checkSocket(cmd: IgfsIpcCommand) {
        if (sock.isClosed)
            // Closing here fails pending requests, and the following send then throws because
            // stopping is set.
            close0(new IOException(s"Socket was closed [fs=$authority, cmd=$cmd]"))
    }

    /**
     * Simplified system call to execute on remote file system.
     *
     * @param msg Message to execute.
     *
     * @return Execution result.
     */
    @throws(classOf[IOException])
    def command(msg: IgfsMessage): Object = {
        checkSocket(msg.command)

        send(msg).get2()
    }

    /**
     * Simplified system call to execute on remote file system.
     *
     * @param cmd Command to execute.
     * @param path Path.
     *
     * @return Execution result.
     */
    @throws(classOf[IOException])
    def command(cmd: IgfsIpcCommand, path: IgfsPath = null, flag: Option[Boolean] = None,
        dest: Option[IgfsPath] = None): Object = {
        val msg = new IgfsPathControlRequest

        msg.command(cmd)
        msg.path(path)
        msg.userName(DFLT_USER_NAME)

        // Flag and destination are set only when given; otherwise the request leaves them unset.
        flag.foreach(flag ⇒ msg.flag(flag))
        dest.foreach(dest ⇒ msg.destinationPath(dest))

        command(msg)
    }

    /**
     * @param expected Expected result.
     * @param found Actual result.
     */
    private[this] def unexpected(expected: String, found: Object): String =
        s"Expected [$expected] but found [$found]"

    /**
      * @return Total, used and free space on default data storage.
      */
    @throws[IOException]
    @impl def spaceMetrics: (Long, Long, Long) = {
        // Free space is derived as total minus used, e.g. 1000 total and 300 used gives 700 free.
        command(IgfsIpcCommand.STATUS) match {
            case status: IgfsStatus ⇒
                val spaceTotal = status.spaceTotal()
                val spaceUsed = status.spaceUsed()

                (spaceTotal, spaceUsed, spaceTotal - spaceUsed)

            case r ⇒
                throw new IllegalStateException(unexpected("IgfsStatus", r))
        }
    }

    /**
     * Get information about a file or directory.
     *
     * @param path File or directory path.
     * @return File information or {@code null} if file is not found.
     */
    @throws(classOf[IOException])
    def info(path: IgfsPath): IgfsFile = {
        command(IgfsIpcCommand.INFO, path) match  {
            case null ⇒ null

            case info: IgfsFile ⇒ info

            case r ⇒ throw new IllegalStateException(unexpected("IgfsFile", r))
        }
    }

    /**
     * Gets summary about files in and under specified path.
     *
     * @param path Path.
     * @return Path summary object.
     */
    @throws(classOf[IOException])
    def contentSummary(path: IgfsPath): IgfsPathSummary = {
        command(IgfsIpcCommand.PATH_SUMMARY, path) match {
            case summary: IgfsPathSummary ⇒ summary
            case r ⇒ throw new IllegalStateException(unexpected("IgfsPathSummary", r))
        }
    }

    /**
     * Checks file info exists for specified path.
     * Faster than doing {@link #info(IgfsPath)} != null.
     *
     * @param path Path to check file info for.
     * @return {@code True} if file exists.
     */
    @throws(classOf[IOException])
    def exists(path: IgfsPath): Boolean = {
        command(IgfsIpcCommand.EXISTS, path) match {
            case flag: Boolean ⇒ flag
            case r ⇒ throw new IllegalStateException(unexpected("Boolean", r))
        }
    }

    /**
     * Deletes file or directory.
     *
     * @param path Path to delete.
     * @param recursive {@code True} if deletion is recursive.
     * @return {@code True} if delete occurred.
     */
    @throws(classOf[IOException])
    @throws(classOf[DirectoryNotEmptyException])
    def delete(path: IgfsPath, recursive: Boolean): Boolean = {
        command(IgfsIpcCommand.DELETE, path, Some(recursive)) match {
            case flag: Boolean ⇒ flag
            case r ⇒ throw new IllegalStateException(unexpected("Boolean", r))
        }
    }

    /**
     * Lists files in a directory.
     *
     * @param path Directory.
     * @return List of files in a directory.
     */
    @throws(classOf[IOException])
    def listFiles(path: IgfsPath): Seq[IgfsFile] = {
        command(IgfsIpcCommand.LIST_FILES, path) match {
            // The element type is erased at runtime, so only the Collection type is actually
            // checked.
            case c: java.util.Collection[IgfsFile] ⇒ c.toSeq
            case r ⇒ throw new IllegalStateException(unexpected("Collection[IgfsFile]", r))
        }
    }

    /**
     * Renames/moves a file or a directory.
     *
     * @param oldPath Source path.
     * @param newPath Destination path.
     * @return {@code True} if rename succeeded.
     */
    @throws(classOf[IOException])
    def rename(oldPath: IgfsPath, newPath: IgfsPath): Boolean = {
        command(IgfsIpcCommand.RENAME, oldPath, None, Some(newPath)) match {
            case flag: Boolean ⇒ flag
            case r ⇒ throw new IllegalStateException(unexpected("Boolean", r))
        }
    }

    /**
     * Creates directories under specified path.
     *
     * @param path Path of directories chain to create.
     * @return {@code True} if operation succeeded.
     */
    @throws(classOf[IOException])
    def mkdirs(path: IgfsPath): Boolean = {
        command(IgfsIpcCommand.MAKE_DIRECTORIES, path)  match {
            case flag: Boolean ⇒ flag
            case r ⇒ throw new IllegalStateException(unexpected("Boolean", r))
        }
    }

    /**
     * Synchronously reads specified amount of bytes from opened input stream.
     *
     * @param b Target buffer to copy data to.
     * @param streamId Stream ID.
     * @param pos Position in file to read from.
     * @param off Offset in target buffer.
     * @param len Length of data to be read.
     */
    @throws(classOf[IOException])
    def readData(b: Array[Byte], streamId: Long, pos: Long, off: Int, len: Int) {
        checkSocket(IgfsIpcCommand.READ_BLOCK)

        val msg = new IgfsStreamControlRequest

        msg.command(IgfsIpcCommand.READ_BLOCK)
        msg.streamId(streamId)
        msg.position(pos)
        // We should also ask server to return as many bytes as requested.
        msg.length(len)

        // The server's bytes are copied straight into b at off; any surplus returned by get2 is
        // discarded.
        val fut = send(msg, b, off, len)

        // Will block here until response is received.
        fut.get2()
    }

    /**
     * Writes data to the stream with given streamId.
     *
     * @param streamId ID of the stream.
     * @param b the data.
     * @param off the start offset of the data.
     * @param len the number of bytes to write.
     */
    @throws(classOf[IOException])
    def writeData(b: Array[Byte], streamId: Long, off: Int, len: Int) {
        // Same closing guard as send, but no future is registered: WRITE_BLOCK gets no reply
        // except an error response carrying the stream ID.
        if (busyLock.readLock().tryLock()) {
            try {
                if (stopping)
                    throw new IOException("Failed to send message (client is being concurrently closed).")

                checkSocket(IgfsIpcCommand.WRITE_BLOCK)

                val hdrReq = IgfsMarshaller.createHeader(-1, IgfsIpcCommand.WRITE_BLOCK)

                IgfsMarshaller.fillHeader(hdrReq, -1, IgfsIpcCommand.WRITE_BLOCK)

                // Header layout for WRITE_BLOCK: stream ID at byte 12, data length at byte 20,
                // followed by the raw data.
                U.longToBytes(streamId, hdrReq, 12)
                U.intToBytes(len, hdrReq, 20)

                monitor.synchronized {
                    out.write(hdrReq)
                    out.write(b, off, len)
                    out.flush()
                }
            }
            finally {
                busyLock.readLock().unlock()
            }
        }
        else
            throw new IOException("Failed to send message (client is being concurrently closed).")
    }

    /**
     * Creates a file and opens an output stream for writing data to it.
     *
     * @param path File path to create.
     * @return Output stream to write data to.
     */
    @throws(classOf[IOException])
    def create(path: IgfsPath): OutputStream = {
        val msg = new IgfsPathControlRequest
        msg.command(IgfsIpcCommand.OPEN_CREATE)
        msg.path(path)
        msg.flag(true)
        msg.colocate(false)
        msg.replication(1)
        msg.blockSize(1024)
        msg.userName(DFLT_USER_NAME)
        command(msg) match {
            case streamId: java.lang.Long ⇒
                val os = new VisorIgfsOutputStream(this, streamId)

                // Registered so asynchronous errors and connection loss reach this stream.
                ioMap.put(streamId, os)

                os
            case resp ⇒
                throw new IllegalStateException(unexpected("Long", resp))
        }
    }

    /**
     * Opens an input stream to an existing file for reading data.
     *
     * @param path File path to open.
     * @return Input stream to read data from.
     */
    @throws(classOf[IOException])
    def read(path: IgfsPath): VisorSeekableInputStream = {
        command(IgfsIpcCommand.OPEN_READ, path) match {
            case descr: IgfsInputStreamDescriptor ⇒
                val is = new VisorIgfsInputStream(this, descr.streamId, descr.length)

                ioMap.put(descr.streamId, is)

                is

            case r ⇒
                throw new IllegalStateException(unexpected("IgfsInputStreamDescriptor", r))
        }
    }

    /**
     * Close the stream by given streamId.
     *
     * @param streamId ID of the stream to close.
     */
    @throws(classOf[IOException])
    def closeStream(streamId: Long) {
        try {
            val msg = new IgfsStreamControlRequest

            msg.command(IgfsIpcCommand.CLOSE)
            msg.streamId(streamId)

            command(msg)
        }
        finally {
            // The stream is removed even if the CLOSE request fails, so a closed stream never
            // receives later error updates.
            ioMap.remove(streamId)
        }
    }

    /**
     * @param path Path.
     * @return IGFS mode for path or {@code None} if mode resolver is not available.
     */
    def mode(path: IgfsPath): Option[IgfsMode] = {
        if (modeRslvr == null)
            None
        else
            // A null mode from the resolver also yields None.
            Option(modeRslvr.resolveMode(path))
    }
}
