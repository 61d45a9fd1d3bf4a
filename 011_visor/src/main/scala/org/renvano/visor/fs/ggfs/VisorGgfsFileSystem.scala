package org.renvano.visor.fs.ggfs

import org.renvano.grid.util.lang._
import org.renvano.visor.fs.VisorSeekableInputStream
import org.renvano.grid.util.scala.impl
import java.io._
import org.renvano.grid.GridException

/**
 * Future whose `get2` rethrows the cause of a wrapped grid exception.
 */
private class VisorGgfsFuture extends GridPlainFutureAdapter[AnyRef] {
    var outputBuffer: Array[Byte] = null

    var outputOffset: Int = 0

    var outputLength: Int = 0

    var read: Boolean = false

    /**
     * @param ge Streaming secondary file system exception.
     * @return Unwrapped cause, or IO exception if there is no cause.
     */
    private[this] def unwrap(ge: GridException): Throwable = {
        // A null cause becomes an IOException carrying the grid message, and nested GridException
        // causes are unwrapped down to the first cause that is not one.
        ge.getCause match {
            case null =>
                new IOException(ge.getMessage)

            case io: IOException =>
                io

            case e: GridException =>
                unwrap(e)

            case e =>
                e
        }
    }

    /**
     * Gets future result, rethrowing the unwrapped cause on failure.
     */
    def get2(): AnyRef = {
        try
            this.get()

        catch {
            // Only GridException is unwrapped; any other failure from get propagates unchanged.
            case e: GridException =>
                throw unwrap(e)
        }
    }
}

/**
 * Stream with close and error state tracking.
 */
private trait VisorGgfsStream extends Closeable {
    /**
     * @return Stream ID.
     */
    def streamId: Long

    @volatile protected var closed: Boolean = false

    @volatile protected var connBroken: Boolean = false

    /**
     * Marks stream as closed.
     *
     * @param broken `True` if connection with server was lost.
     */
    protected def markClosed(broken: Boolean) {
        // The first call wins, so a server close notice after a local close does not turn the
        // stream into a broken-connection one.
        if (!closed) {
            closed = true

            connBroken = broken
        }
    }

    /**
     * Close callback.
     */
    protected def doClose()

    /**
     * @throws IOException If failed.
     */
    override def close() {
        // The lock makes doClose run at most once; the finally marks the stream closed even if
        // doClose throws, so a failed close is never retried.
        synchronized {
            if (closed)
                return

            try
                doClose()
            finally
                markClosed(false)
        }
    }

    /**
     * Callback invoked when stream is being closed by with server notification received.
     */
    def onClose() {
        // Only records the state; closeStream is not sent, so a later close returns without
        // calling doClose.
        markClosed(true)
    }

    @volatile var err: IOException = null

    /**
     * @throws IOException If stream is closed or has pending error.
     */
    protected def checkState() {
        // Being closed takes priority over a pending error.
        if (closed) {
            if (connBroken)
                throw new IOException(s"Server connection was lost [stream ID=$streamId]")

            throw new IOException(s"Stream has been closed [stream ID=$streamId]")
        }
        else if (err != null)
            throw err
    }
}

/**
 * Input stream limited to a given length.
 */
private class VisorGgfsInputStream(
    private[this] val fs: VisorGgfsFileSystem,

    /** Stream ID. */
    @impl val streamId: Long,

    /** Read limit. */
    limit: Long
) extends InputStream with VisorSeekableInputStream with VisorGgfsStream {
    /**
     * Read position.
     */
    private var position = 0L

    /**
     * Mark position.
     */
    private var markPos = -1L

    /**
     * @return If the position reached the limit.
     */
    private[this] def eof(): Boolean = {
        limit == position
    }

    /**
     * @see [[java.io.InputStream]]
     */
    override def read(b: Array[Byte], off: Int, len: Int): Int = {
        checkState()

        // At the limit this returns -1 even for a zero-length request.
        if (eof())
            return -1

        if (len == 0)
            return 0

        // The result never exceeds len, so it fits an Int; e.g. limit 100, position 90, len 32
        // gives 10.
        val readLen = math.min(limit - position, len).toInt

        fs.readData(b, streamId, position, off, readLen)

        val newPos = position + readLen

        // Handle potential overflow.
        if (newPos > limit)
            position = limit
        else
            position = newPos

        readLen
    }

    /**
     * @see [[java.io.InputStream]]
     */
    override def read(): Int = {
        checkState()

        if (eof())
            return -1

        val b = new Array[Byte](1)

        if (read(b, 0, 1) == -1)
            -1
        else
            // The mask maps byte values to 0..255 so a byte of -1 is not taken for end of stream.
            b(0) & 0xFF
    }

    /**
     * @see [[java.io.InputStream]]
     */
    override def mark(readlimit: Int) {
        // The mark has no read limit and stays valid until mark is called again.
        markPos = position
    }

    /**
     * @see [[java.io.InputStream]]
     */
    override def markSupported(): Boolean = {
        true
    }

    /**
     * @see [[java.io.InputStream]]
     */
    @throws(classOf[IOException])
    override def reset() {
        checkState()

        if (markPos == -1)
            throw new IOException("Stream was not marked.")

        position = markPos
    }

    /**
     * @see [[org.renvano.visor.fs.VisorSeekableInputStream]]
     */
    override def seek(pos: Long) {
        assert(pos >= 0, "Position must be non-negative")

        checkState()

        // Seek past the limit is clamped to the limit.
        position = if (pos > limit) limit else pos.toLong
    }

    /**
     * @see [[org.renvano.visor.fs.VisorSeekableInputStream]]
     */
    override def skip(n: Long): Long = {
        checkState()

        val oldPos = position

        // Guard against overflow.
        if (n <= limit - position)
            // E.g. limit 100, position 95, n 10 moves to 100 and returns 5.
            position += n
        else
            position = limit

        position - oldPos
    }

    /**
     * Closes input stream.
     */
    @impl protected def doClose() {
        fs.closeStream(streamId)
    }
}

/**
 * Output stream.
 */
private class VisorGgfsOutputStream(
    private[this] val fs: VisorGgfsFileSystem,

    /** Stream ID. */
    @impl val streamId: Long
) extends OutputStream with VisorGgfsStream {
    /**
     * @see [[java.io.OutputStream]]
     */
    override def write(b: Array[Byte], off: Int, len: Int) {
        checkState()

        fs.writeData(b, streamId, off, len)
    }

    /**
     * @see [[java.io.OutputStream]]
     */
    override def write(b: Int) {
        // Only the low 8 bits of b are written.
        write(Array[Byte](b.asInstanceOf[Byte]))
    }

    /**
     * Closes output stream.
     */
    @impl protected def doClose() {
        fs.closeStream(streamId)
    }
}
