package org.renvano.visor.gui.model.inproc

import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorLogSearchResult
import org.renvano.visor.gui.model.VisorLogSearchResult._

/**
 * See org.renvano.visor.gui.model.VisorLogSearchResult
 */
final class VisorLogSearchResultImpl(
    @impl val nid: UUID,
    @impl val filePath: String,
    @impl val fileSize: Long,
    @impl val lastModified: Long,
    @impl val lines: Array[String],
    @impl val lineNumber: Int,
    @impl val lineCount: Int,
    @impl val encoding: String
    ) extends VisorLogSearchResult {
    /**
      * See org.renvano.visor.gui.model.VisorLogSearchResult
      */
    @impl def line: String = lines(LINE_CNT / 2)
}
