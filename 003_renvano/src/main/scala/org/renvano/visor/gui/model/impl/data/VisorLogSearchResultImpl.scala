package org.renvano.visor.gui.model.impl.data

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorLogSearchResult

/**
 * Result for log search request.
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
    /** Line with found text. */
    @impl def line = lines(VisorLogSearchResult.LINE_CNT / 2)
}
