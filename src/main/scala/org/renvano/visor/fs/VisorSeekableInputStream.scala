package org.renvano.visor.fs

import java.io._

/**
  * Base implementation for seekable input stream.
  */
trait VisorSeekableInputStream extends InputStream {
    /**
      * Seek to the given offset from the start of the file.
      * The next `read()` will be from that location. Can't
      * seek past the end of the file.
      *
      * @param pos offset to read from.
      */
    @throws[IOException]
    def seek(pos: Long)
}
