package org.renvano.visor.gui.tabs.fsmanager

import java.util.regex.Pattern

import java.io.File

import javax.swing.JComponent

import java.awt.Point

/**
 * Represents Visor text area view conforming to common API.
 */
trait VisorView extends JComponent {
    /**
     * Clears the view.
     */
    def clear()

    /**
     * Appends given text to the view.
     *
     * @param text The text to append.
     */
    def append(text: String)

    /**
     * Selects whole text in the view.
     */
    def selectAll()

    /**
     * Gets highlighted text.
     *
     * @return Highlighted text or, if not highlighted exists, - whole document text.
     */
    def selectedText(): String

    /**
     * Exports buffer to a given file.
     *
     * @param file File to write buffer content to.
     */
    def exportBuf(file: File)

    /**
     * Paints selections as first.
     */
    def paintSelectionFirst()

    /**
     * Find all regex occurrences in this visor text area.
     *
     * @param ptrn The regex pattern.
     * @return The list of found positions.
     */
    def search(ptrn: Pattern): Seq[VisorHighlightPosition]

    /**
     * Gets line end offset for given line.
     *
     * @param n The line number which ending offset should be returned.
     */
    def getLineEndOffset(n: Int): Int

    /**
     * Gets line start offset for given line.
     *
     * @param n The line number which starting offset should be returned.
     */
    def getLineStartOffset(n: Int): Int

    /**
     * Translates a screen location into a text offset.
     *
     * @param p The point.
     */
    def viewToModel(p: Point): Int

    /**
     * Gets number of lines in the buffer.
     */
    def lineCount(): Int

    /**
     * Scrolls to specified line in this visor text area.
     *
     * @param n Line number (starting with 0) to scroll to.
     */
    def scrollToLine(n: Int)

    /**
     * Scrolls to specified offset range denoted by two points: begin and end.
     *
     * @param begin Effectively a smallest offset location.
     * @param end  Effectively a largest offset location.
     */
    def scrollToOffset(begin: Int, end: Int)
}
