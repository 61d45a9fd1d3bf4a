/*
 * Adapts a Hadoop FSDataInputStream to java.io.InputStream with VisorSeekableInputStream, so
 * callers can read it like any stream and also jump to a byte offset. Each overridden read, skip,
 * close and seek call is handed unchanged to the wrapped stream.
 */
package org.renvano.visor.fs.hadoop

import java.io.InputStream

import org.apache.hadoop.fs.FSDataInputStream
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.VisorSeekableInputStream

/**
 * Hadoop file input stream wrapper.
 *
 * @param in Input stream to wrap to.
 */
class VisorHadoopInputStream(in: FSDataInputStream) extends InputStream with VisorSeekableInputStream {
    override def read() = in.read()

    override def read(b: Array[Byte]) = in.read(b)

    override def read(b: Array[Byte], off: Int, len: Int) = in.read(b, off, len)

    override def skip(n: Long) = in.skip(n)

    override def close(){
        in.close()
    }

    /**
     * Moves the wrapped stream to absolute byte offset pos, so the next read starts there.
     */
    @impl def seek(pos: Long) {
        in.seek(pos)
    }
}
