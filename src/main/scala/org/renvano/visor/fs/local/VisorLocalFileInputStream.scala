/*
 * Adapts a RandomAccessFile to java.io.InputStream with VisorSeekableInputStream. Reads, close and
 * seek are handed directly to the file, so a local file can be read from any offset.
 */
package org.renvano.visor.fs.local

import java.io.{InputStream, RandomAccessFile}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.VisorSeekableInputStream

/**
 * Local file input stream wrapper.
 * 
 * @param f Random access file to wrap to.
 */
class VisorLocalFileInputStream(f: RandomAccessFile) extends InputStream with VisorSeekableInputStream {
    override def read(): Int = f.read()

    override def read(b: Array[Byte]): Int = f.read(b)

    override def read(b: Array[Byte], off: Int, len: Int): Int = f.read(b, off, len)

    /**
     * skipBytes takes an Int, so n keeps only its low 32 bits: 4294967301 (2^32 + 5) becomes 5.
     * The Int count actually skipped is widened back to Long.
     */
    override def skip(n: Long): Long = f.skipBytes(n.toInt)

    override def close() {
        f.close()
    }

    @impl def seek(pos: Long) {
        f.seek(pos)
    }
}
