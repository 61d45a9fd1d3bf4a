/*
 * Gives renderers one animated icon per table cell, cached by (row, column) and given a
 * VisorAnimationObserver for that cell. Subclasses call animatedIcon for cells that should animate
 * and regularIcon for the others, which drops the cell's cached icon and observer. When the table
 * is hidden, every observer is detached and the cache is emptied.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Image
import java.awt.event.{ComponentAdapter, ComponentEvent}

import javax.swing.{ImageIcon, Icon, JTable}
import org.renvano.visor.gui.common._

/**
 * Base class for animated renderers.
 *
 * @param animatedImg Animated image.
 * @param tipTemplate Optional template for tooltip.
 */
abstract class VisorBaseAnimatedCellRenderer(
    animatedImg: Image,
    tipTemplate: Option[String] = None
) extends VisorBaseCellRenderer(tipTemplate) {
    /** Animated icons by cell (row, column). */
    private[this] var icons = Map.empty[(Int, Int), ImageIcon]

    /** Whether hide listener was already added to table. */
    private[this] var tblLsnrFlag = false

    /**
     * Creates animated icon that will be repainted by given table cell.
     *
     * @param tbl Table to repaint.
     * @param row The row index of the cell being drawn.
     * @param col The column index of the cell being drawn.
     * @return New icon.
     */
    protected def animatedIcon(tbl: JTable, row: Int, col: Int): Icon = {
        val t = (row, col)

        icons.get(t) match {
            // Reusing the cached icon keeps a single observer per cell across repaints.
            case Some(icon) => icon
            case None =>
                val ico = new ImageIcon(animatedImg)

                ico.setImageObserver(new VisorAnimationObserver(tbl, row, col))

                icons += t -> ico

                // The flag makes the hide listener register only once per renderer, on the table
                // passed to the first call that creates an icon.
                if (!tblLsnrFlag) {
                    tbl.addComponentListener(new ComponentAdapter {
                        override def componentHidden(e: ComponentEvent) {
                            // Setting observers to null detaches each cached icon from its cell.
                            // Once the cache is cleared, later calls create fresh icons.
                            icons.values.foreach(_.setImageObserver(null))

                            icons = Map.empty
                        }
                    })

                    tblLsnrFlag = true
                }

                ico
        }
    }

    /**
     * Create non-animated icon. If this cell was previously animated clears it's observer.
     *
     * @param row The row index of the cell being drawn.
     * @param col The column index of the cell being drawn.
     * @param ico Icon to show.
     * @return Given icon.
     */
    protected def regularIcon(row: Int, col: Int, ico: Icon): Icon = {
        val t = (row, col)

        icons.get(t) match {
            case Some(aniIco) =>{
                aniIco.setImageObserver(null)

                icons -= t
            }

            case None => // No-op.
        }

        ico
    }
}
