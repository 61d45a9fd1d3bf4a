/*
 * Caches one animated ImageIcon per table cell, keyed by (row, col), each with a
 * VisorAnimationObserver for that table and cell. On the first cache miss, a listener goes on the
 * table that drops the cache and detaches every observer when the table is hidden. icon evicts a
 * cell's animated entry and returns the static icon to show instead.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Image
import javax.swing._

import org.renvano.visor.gui.common.VisorAnimationObserver

/**
 * Base class for all animated renderers.
 *
 * @param img Animated image.
 */
abstract class VisorBaseAnimatedCellRenderer(protected[this] val img: Image) extends VisorRenderer {
    /** Animated icons cache. */
    @volatile private[this] var icons = Map.empty[(Int, Int), ImageIcon]

    /** Whether the table listener that clears animated icons cache is registered. */
    @volatile private[this] var tblLsnrFlag = false

    /**
     * Finds suitable animated icon from the cache.
     *
     * @param tbl Specified table.
     * @param row Intersection row.
     * @param col Intersection column.
     */
    def animatedIcon(tbl: JTable, row: Int, col: Int): ImageIcon = {
        val t = (row, col)

        // A hit returns the existing icon, so the cell keeps one animation instance across
        // repaints.
        icons.get(t) match {
            case Some(icon) ⇒ icon

            case None ⇒
                val ico = new ImageIcon(img)

                // The observer is built for this exact table, row and column.
                ico.setImageObserver(new VisorAnimationObserver(tbl, row, col))

                icons += t → ico

                // The flag ensures a single listener, attached only to the table given on the
                // first miss.
                if (!tblLsnrFlag) {
                    tbl.addComponentListener(new java.awt.event.ComponentAdapter {
                        override def componentHidden(e: java.awt.event.ComponentEvent) {
                            // Observers are detached before the map is cleared, so discarded icons
                            // no longer report to the table. Later renders build new icons.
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
      * Gets animated icon.
      *
      * @param row Row in table.
      * @param col Column in table.
      * @param ico Default icon.
      * @return Animated icon.
      */
    def icon(row: Int, col: Int, ico: ImageIcon): ImageIcon = {
        val t = (row, col)

        icons.get(t) match {
            // The cached animated icon is detached and removed. The next animatedIcon call for
            // this cell creates a new one.
            case Some(old) ⇒
                old.setImageObserver(null)

                icons -= t

            case None ⇒ // No-op.
        }

        // The given icon is returned unchanged, whether or not an entry was evicted.
        ico
    }
}
