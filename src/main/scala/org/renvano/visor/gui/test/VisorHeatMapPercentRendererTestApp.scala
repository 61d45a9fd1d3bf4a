/*
 * Opens a Swing window with a 12-row, 5-column table of sample numbers, each column drawn by a
 * heat map percent cell renderer built from different constructor arguments. All setup runs inside
 * VisorGuiUtils.eventQueue after VisorGui.init, and the frame is packed, centred and shown last.
 */
package org.renvano.visor.gui.test

import org.renvano.visor.gui.common.renderers._
import javax.swing._
import javax.swing.table.DefaultTableModel
import java.awt._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.{VisorGuiUtils, VisorGui}

/**
 * ==Overview==
 * Test table with heat map percent renderer.
 */
object VisorHeatMapPercentRendererTestApp extends App {
    VisorGuiUtils.eventQueue {
            VisorGui.init()

            val f = new JFrame("VisorHeatMapPercentRenderer Test App")

            f.setLayout(new BorderLayout())
            f.setPreferredSize(new Dimension(500, 300))
            // DISPOSE_ON_CLOSE releases only this window when it is closed rather than exiting the
            // JVM.
            f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)

            // Data table.
            val mdl = new DefaultTableModel(12, 5)

            // Every column gets the same values, from 5 up to 95 plus -1 and 500, so only the
            // renderer differs between columns.
            0 until 5 foreach (col => {
                mdl.setValueAt(5, 0, col)
                mdl.setValueAt(10, 1, col)
                mdl.setValueAt(20, 2, col)
                mdl.setValueAt(30, 3, col)
                mdl.setValueAt(40, 4, col)
                mdl.setValueAt(50, 5, col)
                mdl.setValueAt(60, 6, col)
                mdl.setValueAt(70, 7, col)
                mdl.setValueAt(90, 8, col)
                mdl.setValueAt(95, 9, col)
                mdl.setValueAt(-1, 10, col)
                mdl.setValueAt(500, 11, col)
            })

            val tbl = new JTable(mdl)
            val clmMdl = tbl.getColumnModel

            // Each column gets its own VisorHeatMap arguments; columns 1 and 2 share identical
            // ones.
            clmMdl.getColumn(0).setCellRenderer(new VisorHeatMapPercentCellRenderer(new VisorHeatMap(-1, 90, 70, 5)))
            clmMdl.getColumn(1).setCellRenderer(new VisorHeatMapPercentCellRenderer(new VisorHeatMap(90, 70, 30, 0)))
            clmMdl.getColumn(2).setCellRenderer(new VisorHeatMapPercentCellRenderer(new VisorHeatMap(90, 70, 30, 0)))
            clmMdl.getColumn(3).setCellRenderer(new VisorHeatMapPercentCellRenderer(new VisorHeatMap(-1, 35, 70, -1)))
            clmMdl.getColumn(4).setCellRenderer(new VisorHeatMapPercentCellRenderer(new VisorHeatMap(30, 50, -1, 0)))

            // The JScrollPane supplies the column headers and scrolls the twelve rows if they
            // outgrow the 300-pixel height.
            f.getContentPane.add(new JScrollPane(tbl), BorderLayout.CENTER)

            f.pack()
            f.setLocationRelativeTo(null)
            f.setVisible(true)
    }
}
