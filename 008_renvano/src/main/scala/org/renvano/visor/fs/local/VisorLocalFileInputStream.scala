/*
 * Exposes a RandomAccessFile as a seekable InputStream, so that local files can be read from any
 * position. Reads, close and seek pass straight through to the file, which holds the only position
 * state.
 */
package org.renvano.visor.fs.local

import java.io.{RandomAccessFile, InputStream}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.VisorSeekableInputStream

/**
 * Implementation for local file system input stream.
 */
class VisorLocalFileInputStream(
    private[this] val f: RandomAccessFile) extends InputStream with VisorSeekableInputStream {
    /**
     * Returns -1 at end of file, otherwise a byte value from 0 to 255.
     */
    @throws(classOf[java.io.IOException])
    override def read() = f.read()

    @throws(classOf[java.io.IOException])
    override def read(b: Array[Byte]) = f.read(b)

    @throws(classOf[java.io.IOException])
    override def read(b: Array[Byte], off: Int, len: Int) = f.read(b, off, len)

    // Clamp to Int range so that large skips are not truncated.
    @throws(classOf[java.io.IOException])
    override def skip(n: Long): Long = f.skipBytes(math.min(n, Int.MaxValue.toLong).toInt)

    /**
     * Closes the underlying file, so no later read or seek can succeed.
     */
    @throws(classOf[java.io.IOException])
    override def close() { f.close() }

    /**
     * @inheritdoc
     */
    @throws(classOf[java.io.IOException])
    @impl def seek(pos: Long) {
        // The position is absolute from the start of the file. Seeking past the end is allowed,
        // and the next read then returns -1.
        f.seek(pos)
    }
}
