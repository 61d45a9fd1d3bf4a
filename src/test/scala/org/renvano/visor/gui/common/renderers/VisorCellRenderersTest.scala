/*
 * Renders values into plain JTables on the event dispatch thread and checks the label each
 * renderer returns. One renderer instance draws every cell, so a cell must not keep the text or
 * tooltip of the cell drawn before it, and the renderer's toString of a value must match the
 * label's text.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing.{JLabel, JTable}

import org.junit.Assert._
import org.junit.Test
import org.renvano.visor.gui.VisorGuiScreensTest.edt

/**
 * Table cells show what their renderer makes of their own value, and a column's text form agrees
 * with what its cells show.
 */
class VisorCellRenderersTest {
    @Test def emptyCellShowsNoValueOfTheCellAbove() {
        val tbl = edt(new JTable(2, 1))
        val r = edt(new VisorMemoryRenderer(tip = Some("%s")))

        // Draws row 0 first, so the shared renderer holds a value and a "%s" tooltip before row
        // 1's null is drawn.
        edt(r.getTableCellRendererComponent(tbl, java.lang.Long.valueOf(2048L), false, false, 0, 0))

        val c = edt(r.getTableCellRendererComponent(tbl, null, false, false, 1, 0).asInstanceOf[JLabel])

        assertEquals("", edt(c.getText))
        assertNull(edt(c.getToolTipText))
    }

    @Test def negativeTimeTextFormMatchesCell() {
        val tbl = edt(new JTable(1, 1))
        val r = edt(new VisorTimeStampCellRenderer(allowNegative = true))
        val t = java.lang.Long.valueOf(-3600000L)

        val c = edt(r.getTableCellRendererComponent(tbl, t, false, false, 0, 0).asInstanceOf[JLabel])

        assertEquals(edt(c.getText), r.toString(t))
    }

    @Test def nullCacheGroupTextFormMatchesCell() {
        val tbl = edt(new JTable(1, 1))
        val r = edt(VisorNullableNameCellRenderer.cacheGroup())

        val c = edt(r.getTableCellRendererComponent(tbl, null, false, false, 0, 0).asInstanceOf[JLabel])

        assertEquals(edt(c.getText), r.toString(null))
    }
}
