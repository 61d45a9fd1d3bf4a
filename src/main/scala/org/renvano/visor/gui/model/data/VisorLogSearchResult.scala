package org.renvano.visor.gui.model.data

import java.util.UUID

/**
 * Full information about log search result.
 */
trait VisorLogSearchResult extends Serializable {
    /** Node ID. */
    def nid: UUID
    
    /** Relative file path. */
    def filePath: String
    
    /** Log file size. */
    def fileSize: Long
    
    /** Log file last modified time. */
    def lastModified: Long
    
    /** Log lines with matched result. */
    def lines: Array[String]
    
    /** Match line index. */
    def lineNumber: Int
    
    /** Full lines count. */
    def lineCount: Int
    
    /** Log files encoding. */
    def encoding: String

    /** Matched line. */
    def line(): String
}

/**
 * Companion for [[VisorLogSearchResult]] class
 */
object VisorLogSearchResult extends Serializable {
    /** Number of lines included in one search result. */
    val LINE_CNT = 20 + 1
    
    /** Context position of result line. */
    val LINE_IDX = LINE_CNT / 2
}
