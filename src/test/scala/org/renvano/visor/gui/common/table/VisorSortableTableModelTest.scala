package org.renvano.visor.gui.common.table

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import java.util.Comparator
import javax.swing.{AbstractButton, JFrame, JPopupMenu, JScrollPane, MenuSelectionManager}
import javax.swing.table.{DefaultTableCellRenderer, TableCellRenderer}

import org.junit.Assert._
import org.junit.Test
import org.renvano.visor.gui.VisorGuiScreensTest.edt
import org.renvano.visor.utils.VisorCircularBuffer

/**
 * A Visor table sorts its rows by the column whose header is clicked: ascending, then descending,
 * then back to the model's own order; a column with its own comparator sorts by it.
 */
class VisorSortableTableModelTest {
    /** Rows: name and size text (compared by its number, not its text). */
    private val rows = Seq(("beta", "9"), ("alpha", "10"), ("gamma", "100"))

    private class Model extends VisorTableModel {
        def getRowCount = rows.size
        def getColumnCount = 2
        def getToolTipText(col: Int) = "Column " + col
        def cellRenderer(col: Int): TableCellRenderer = new DefaultTableCellRenderer
        def selectionKeyAt(row: Int): Any = rows(row)._1
        protected def valueAt(row: Int, col: Int): Any = if (col == 0) rows(row)._1 else rows(row)._2

        override def columnComparator(col: Int): Option[Comparator[_]] =
            if (col == 1) Some(new Comparator[String] {
                def compare(a: String, b: String) = java.lang.Long.compare(a.toLong, b.toLong)
            })
            else
                None
    }

    /** Clicks a column header, as a user does. */
    private def clickHeader(tbl: VisorTable, col: Int) = edt {
        val hdr = tbl.getTableHeader
        val r = hdr.getHeaderRect(col)

        hdr.dispatchEvent(new MouseEvent(hdr, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis, 0,
            r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1))
    }

    private def column(tbl: VisorTable, col: Int): Seq[AnyRef] = edt {
        (0 until tbl.getRowCount).map(tbl.getValueAt(_, col))
    }

    @Test def sortsByClickedColumnAndBack() {
        val mdl = new Model
        val tbl = edt(new VisorTable(mdl))

        clickHeader(tbl, 0)
        assertEquals(Seq("alpha", "beta", "gamma"), column(tbl, 0))

        clickHeader(tbl, 0)
        assertEquals(Seq("gamma", "beta", "alpha"), column(tbl, 0))

        clickHeader(tbl, 0)
        assertEquals(Seq("beta", "alpha", "gamma"), column(tbl, 0))

        // The size column sorts by its comparator: 9 < 10 < 100, where text would give 10 < 100 < 9.
        clickHeader(tbl, 1)
        assertEquals(Seq("9", "10", "100"), column(tbl, 1))

        // The model finds its rows through the table: selecting "alpha" selects the row showing it.
        clickHeader(tbl, 0)
        assertTrue(edt(mdl.selectRow("alpha")))
        assertEquals("alpha", edt(tbl.getValueAt(tbl.getSelectedRow, 0)))
    }

    @Test def selectRowFallsBackOnlyToAnExistingRow() {
        val mdl = new Model
        edt(new VisorTable(mdl))

        // No row holds "delta", and the fallback row 5 is past the three rows: nothing is selected.
        assertFalse(edt(mdl.selectRow("delta", 5)))

        // A fallback row that exists is selected.
        assertTrue(edt(mdl.selectRow("delta", 1)))
    }

    @Test def copySelectedValuesCopiesTheRowsShownSelected() {
        val tbl = edt(new VisorTable(new Model))
        val f = edt { val f = new JFrame; f.add(new JScrollPane(tbl)); f.pack(); f.setVisible(true); f }

        try {
            // Sorted by name, the first row shown is "alpha", which is the model's second row.
            clickHeader(tbl, 0)
            edt(tbl.setRowSelectionInterval(0, 0))

            val hdr = tbl.getTableHeader

            edt(hdr.dispatchEvent(new MouseEvent(hdr, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis, 0,
                5, 5, 1, true, MouseEvent.BUTTON3)))

            edt {
                val m = MenuSelectionManager.defaultManager.getSelectedPath()(0).asInstanceOf[JPopupMenu]

                m.getComponents.collect { case b: AbstractButton if b.getText == "Copy Selected Values" => b }.head.doClick()
                m.setVisible(false)
            }

            assertEquals("alpha", Toolkit.getDefaultToolkit.getSystemClipboard.getData(DataFlavor.stringFlavor))
        }
        finally
            edt(f.dispose())
    }

    @Test def queryHistoryRemovalSelectsARowTheFilterShows() {
        val buf = new VisorCircularBuffer[(Long, String, String)](10)

        for ((q, i) <- Seq("select a", "other", "select b", "select c").zipWithIndex)
            buf += ((i.toLong, "cache", q))

        // The SQL viewer's history model (package-private to its package).
        val mdl = Class.forName("org.renvano.visor.gui.tabs.sql.VisorQueryHistoryTableModel")
            .getConstructor(classOf[VisorCircularBuffer[_]]).newInstance(buf).asInstanceOf[VisorFilterableTableModel]
        val tbl = edt(new VisorTable(mdl))

        // Three of four rows show; removing the last one shown leaves two, and the selection moves onto the last.
        edt { mdl.filter("select"); tbl.setRowSelectionInterval(2, 2) }
        edt(mdl.getClass.getMethod("removeSelectedRow").invoke(mdl))

        assertEquals(2, edt(tbl.getRowCount))
        assertEquals(1, edt(tbl.getSelectedRow))
    }
}
