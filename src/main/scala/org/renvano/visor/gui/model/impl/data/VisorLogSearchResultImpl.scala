package org.renvano.visor.gui.model.impl.data

import java.util.UUID
import org.renvano.visor.gui.model.data.VisorLogSearchResult
import org.renvano.grid.util.scala.impl

/**
 * Log search result.
 *
 * @param nid Node ID where the file with log is located.
 * @param filePath Full path to log file.
 * @param fileSize Size of the log file.
 * @param lastModified Last modification date.
 * @param lines Log lines to display.
 * @param lineNumber Line number in the log file.
 * @param lineCount Number of distinct lines that match search criteria.
 * @param encoding File encoding.
 */
final class VisorLogSearchResultImpl(
    /** Node ID where the file with log is located. */
    @impl val nid: UUID,
    /** Full path to log file. */
    @impl val filePath: String,
    /** Size of the log file. */
    @impl val fileSize: Long,
    /** Last modification date. */
    @impl val lastModified: Long,
    /** Log lines to display. */
    @impl val lines: Array[String],
    /** Line number in the log file. */
    @impl val lineNumber: Int,
    /** Number of distinct lines that match search criteria. */
    @impl val lineCount: Int,
    /** File encoding. */
    @impl val encoding: String) extends VisorLogSearchResult {

    /** Line that matched search result. */
    @impl def line: String = lines(VisorLogSearchResult.LINE_IDX)
}
