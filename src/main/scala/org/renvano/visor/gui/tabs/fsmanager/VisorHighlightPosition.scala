package org.renvano.visor.gui.tabs.fsmanager

import java.awt.Color
import javax.swing.text.Highlighter

import org.renvano.visor.gui.common.VisorBorderHighlightPainter

/**
 * Helper class for visor text area.
 */
case class VisorHighlightPosition(start: Int, end: Int) {
    /**
     * Stays null until tagged, so borderColor and background throw NullPointerException before
     * then. Not part of case class equality, which compares only start and end.
     */
    private var hl: Highlighter.Highlight = null

    /**
     * Special constructor for tagged positions.
     *
     * @param start Start offset.
     * @param end End offset.
     * @param tag Tag object.
     */
    def this(start: Int, end: Int, tag: AnyRef) {
        this(start, end)

        // A non-null tag that is not a Highlighter.Highlight throws ClassCastException here.
        this.hl = tag.asInstanceOf[Highlighter.Highlight]
    }

    /**
     * Tag this position.
     *
     * @param value Tag object.
     */
    def tag(value: AnyRef) {
        hl = value.asInstanceOf[Highlighter.Highlight]
    }

    /**
     * Sets border color for this highlighter.
     *
     * @param color Border color.
     */
    def borderColor(color: Color) {
        // Painters other than VisorBorderHighlightPainter are left unchanged.
        hl.getPainter match {
            case p: VisorBorderHighlightPainter => p.borderColor(color)
            case _ =>
        }
    }

    /**
     * Sets background color for this highlighter.
     *
     * @param color Background color.
     */
    def background(color: Color) {
        hl.getPainter match {
            case p: VisorBorderHighlightPainter => p.background(Some(color))
            case _ =>
        }
    }
}
