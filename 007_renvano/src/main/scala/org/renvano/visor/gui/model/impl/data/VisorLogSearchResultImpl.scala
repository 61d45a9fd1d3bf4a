/*
 * Result of a log search on one node: file path, size, modification time, the lines read around
 * the match, the matched line number, the count of lines searched, and the encoding. The matched
 * line itself is taken from the lines array at a fixed index.
 */
package org.renvano.visor.gui.model.impl.data

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorLogSearchResult

/**
 * Data transfer object for log search results.
 */
@SerialVersionUID(0L) final class VisorLogSearchResultImpl(
    /** Node id. */
    @impl val nid: UUID,

    /** Log file path. */
    @impl val filePath: String,

    /** Log file size. */
    @impl val fileSize: Long,

    /** Log file last modification. */
    @impl val lastModified: Long,

    /** Log lines content. */
    @impl val lines: Array[String],

    /** Found line number. */
    @impl val lineNumber: Int,

    /** Searched lines count in file. */
    @impl val lineCount: Int,

    /** Grid log file encoding. */
    @impl val encoding: String) extends VisorLogSearchResult {

    /**
     * The lines array must be longer than LINE_IDX, otherwise this throws
     * ArrayIndexOutOfBoundsException.
     */
    @impl def line = lines(VisorLogSearchResult.LINE_IDX)
}
