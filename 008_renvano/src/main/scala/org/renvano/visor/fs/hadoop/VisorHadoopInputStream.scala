/*
 * Adapts a Hadoop FSDataInputStream to an InputStream that can also seek. Every read, skip, close
 * and seek goes straight to the wrapped stream, and no position is kept here.
 */
package org.renvano.visor.fs.hadoop

import java.io.InputStream

import org.apache.hadoop.fs.FSDataInputStream
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.VisorSeekableInputStream

/**
 * Wrapper for Hadoop input stream.
 */
class VisorHadoopInputStream(
    /* Wrapped stream. */
    private[this] val in: FSDataInputStream
) extends InputStream with VisorSeekableInputStream {
    override def read() = in.read()

    override def read(b: Array[Byte]) = in.read(b)

    override def read(b: Array[Byte], off: Int, len: Int) = in.read(b, off, len)

    override def skip(n: Long) = in.skip(n)

    /**
     * Closing this stream also closes the wrapped Hadoop stream.
     */
    override def close() { in.close() }

    /**
     * @inheritdoc
     */
    @impl def seek(pos: Long) { in.seek(pos) }
}
