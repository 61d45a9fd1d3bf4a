package org.renvano.visor.gui.log

import java.awt.event.{ActionEvent, MouseEvent}
import java.awt.{Component, Container, Cursor, Point}
import java.util.concurrent.{CountDownLatch, TimeUnit}
import javax.swing.{AbstractAction, JFrame, JLabel}

import org.junit.Assert._
import org.junit.Test
import org.renvano.visor.gui.VisorGuiScreensTest.edt
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.model.data.VisorEvent

/**
 * A log message with a `{here:u}` link, shown in the event log, runs the link's action when the
 * link is clicked, and not when the rest of the message is. A streamer's name shows whole.
 */
class VisorLoggerTest {
    private def table(c: Component): Option[VisorTable] = c match {
        case t: VisorTable => Some(t)
        case p: Container => p.getComponents.toStream.flatMap(table).headOption
        case _ => None
    }

    private def mouse(tbl: VisorTable, id: Int, p: Point) = edt {
        tbl.dispatchEvent(new MouseEvent(tbl, id, System.currentTimeMillis, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1))
    }

    /** Waits until the log table shows the entry whose message starts with the marker; gives its row. */
    private def awaitRow(tbl: VisorTable, col: Int, marker: String): Int = {
        val end = System.currentTimeMillis + 10000

        def row = edt((0 until tbl.getRowCount).find(r => tbl.getValueAt(r, col) match {
            case e: VisorEvent => e.message.startsWith(marker)
            case _ => false
        }))

        while (row.isEmpty && System.currentTimeMillis < end)
            Thread.sleep(50)

        row.get
    }

    @Test def linkRunsItsAction() {
        val followed = new CountDownLatch(1)

        val act = new AbstractAction() {
            def actionPerformed(e: ActionEvent) {
                followed.countDown()
            }
        }

        val frame = edt {
            val f = new JFrame("Event Log")

            f.add(new VisorLogPanel("Event Log:"))
            f.setSize(1300, 400)
            f.setVisible(true)

            f
        }

        try {
            val tbl = edt(table(frame.getContentPane)).get

            val marker = "Log link test " + System.nanoTime + "."

            VisorLogger.fyi(marker + " Click {here:u} to follow it.", links = Map("here" -> act),
                shortMsg = marker)

            // The entry reaches the log table through the model's events.
            val col = edt(tbl.convertColumnIndexToView(3))
            val r = awaitRow(tbl, col, marker)
            val cell = edt(tbl.getCellRect(r, col, false))
            val y = cell.y + cell.height / 2

            // The start of the message is no link: a click there runs nothing.
            mouse(tbl, MouseEvent.MOUSE_CLICKED, new Point(cell.x + 2, y))

            assertEquals(1, followed.getCount)

            // Moving along the message, the cursor turns to a hand over the link; a click there
            // follows it.
            val link = (cell.x until cell.x + cell.width by 2).map(new Point(_, y)).find(p => {
                mouse(tbl, MouseEvent.MOUSE_MOVED, p)

                edt(tbl.getCursor.getType) == Cursor.HAND_CURSOR
            })

            assertTrue("No link in the message.", link.isDefined)

            mouse(tbl, MouseEvent.MOUSE_CLICKED, link.get)

            assertTrue(followed.await(5, TimeUnit.SECONDS))
        }
        finally {
            edt(frame.dispose())
        }
    }

    @Test def streamerNameShownWhole() {
        val tbl = edt(table(new VisorLogPanel("Event Log:"))).get

        val marker = "Streamer test " + System.nanoTime + "."

        // As the streamers' reset dialog logs it, with a streamer name under eight characters.
        VisorLogger.fyi(marker + " Visor reset streamer %s.".format(VisorLogFormatter.streamerId("words")))

        val col = edt(tbl.convertColumnIndexToView(3))
        val r = awaitRow(tbl, col, marker)
        val txt = edt(tbl.prepareRenderer(tbl.getCellRenderer(r, col), r, col).asInstanceOf[JLabel].getText)

        assertTrue(txt, txt.contains("Visor reset streamer words"))
    }
}
