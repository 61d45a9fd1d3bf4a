package org.renvano.visor.fs

import java.io.{IOException, InputStream}

/**
  * Input stream that allows seek in files being read.
  */
trait VisorSeekableInputStream extends InputStream {

    @throws(classOf[IOException])
    def seek(pos: Long)

    /**
     * Reset always rewinds to the start of the file, ignoring any mark.
     */
    @throws(classOf[IOException])
    override def reset() = seek(0L)
}
