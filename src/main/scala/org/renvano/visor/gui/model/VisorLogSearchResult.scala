package org.renvano.visor.gui.model

import java.util.UUID

/**
 * Data transfer object for log lines with line count.
 */
trait VisorLogSearchResult extends Serializable {
    /** Node ID. */
    def nid: UUID
    
    /** Log file path. */
    def filePath: String
    
    /** File size. */
    def fileSize: Long
    
    /** Last modified timestamp. */
    def lastModified: Long
    
    /** Log lines. */
    def lines: Array[String]
    
    /** Line number in file. */
    def lineNumber: Int
    
    /** Lines total in file. */
    def lineCount: Int
    
    /** File encoding. */
    def encoding: String

    /**
     * @return Selected line.
     */
    def line: String
}

/**
 * Companion object with constants. 
 */
object VisorLogSearchResult extends Serializable {
    /** How many lines to fetch total in log search results. */
    val LINE_CNT = 21

    /** Selected line index in log search results. */
    val LINE_IDX = LINE_CNT / 2
}
