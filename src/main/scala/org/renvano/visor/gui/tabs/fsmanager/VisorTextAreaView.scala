package org.renvano.visor.gui.tabs.fsmanager

import java.io.{File, FileWriter}

import org.renvano.visor.gui.common.VisorTextArea

import java.util.regex._

import javax.swing.text._

import collection.mutable.ArrayBuffer

/**
 * Text area view.
 */
class VisorTextAreaView extends VisorTextArea with VisorView {
    /**
     * Clears the view.
     */
    def clear() = super.setText("")

    /**
     * Find all regex occurrences in this visor text area.
     *
     * @param ptrn The regex pattern.
     * @return The list of found positions.
     */
    def search(ptrn: Pattern): Seq[VisorHighlightPosition] = {
        val doc = this.getDocument
        val root = doc.getDefaultRootElement

        val line = new Segment
        val searchPos = ArrayBuffer.empty[VisorHighlightPosition]

        for (i <- 0 until root.getElementCount) {
            val lineElem = root.getElement(i)
            val startOff = lineElem.getStartOffset

            // Minus one drops the line's trailing newline; a line "ab\n" at offsets 10..13 reads
            // two chars.
            doc.getText(startOff, lineElem.getEndOffset - startOff - 1, line)

            // The segment is reused for every line, so all matches must be collected before the
            // next getText.
            val matcher = ptrn.matcher(line)

            while (matcher.find) {
                // Matcher offsets are relative to the line; a match at 1..2 on a line starting at
                // 10 becomes 11..12. Matches never span lines.
                val p = startOff + matcher.start

                searchPos += new VisorHighlightPosition(p, startOff + matcher.end)
            }
        }

        searchPos
    }

    /**
     * Gets number of lines in the buffer.
     */
    def lineCount(): Int = {
        val doc = this.getDocument
        val root = doc.getDefaultRootElement

        // An empty document still has one line element, so zero is returned explicitly.
        if (doc.getLength == 0) 0 else root.getElementCount
    }

    /**
     * Gets highlighted text.
     *
     * @return Highlighted text or, if not highlighted exists, - whole document text.
     */
    def selectedText(): String = {
        val selected = getSelectedText

        if (selected != null)
            selected
        else {
            val txt = new Segment

            val doc = this.getDocument
            doc.getText(0, doc.getLength, txt)

            txt.toString
        }
    }

    /**
     * Exports buffer to a given file.
     *
     * @param file File to write buffer content to.
     */
    def exportBuf(file: File) {
        val fw = new FileWriter(file)

        try {
            val txt = new Segment

            val doc = this.getDocument
            doc.getText(0, doc.getLength, txt)

            fw.write(txt.array, txt.offset, txt.count)
        }
        finally {
            // Closed even when getText or write throws.
            fw.close()
        }
    }

    /**
     * Scrolls to specified line in this visor text area.
     *
     * @param n Line number (starting with 0) to scroll to.
     */
    def scrollToLine(n: Int) {
        val off = super.getLineStartOffset(n)

        scrollToOffset(off, off)
    }

    /**
     * Scrolls to specified offset range denoted by two points: begin and end.
     *
     * @param begin Effectively a smallest offset location.
     * @param end  Effectively a largest offset location.
     */
    def scrollToOffset(begin: Int, end: Int) {
        // Both ends are clamped into the document before mapping; the union makes the whole range
        // visible.
        scrollRectToVisible(modelToView(math.max(0, begin)).union(
            modelToView(math.max(0, math.min(end, getDocument.getLength - 1)))))
    }
}
