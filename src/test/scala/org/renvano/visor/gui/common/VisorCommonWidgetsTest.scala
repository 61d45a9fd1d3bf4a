/*
 * Builds common widgets on the event dispatch thread through edt, drives them as a user or a
 * layout pass would, and reads back their values or child components. The split pane tests share
 * splitPane, which adds the panes in order so that n panes get n - 1 dividers.
 */
package org.renvano.visor.gui.common

import java.awt.event.FocusEvent
import javax.swing.JPanel

import org.junit.Assert._
import org.junit.Test
import org.renvano.visor.gui.VisorGuiScreensTest.edt

/**
 * Common widgets read back what the user chose or typed.
 */
class VisorCommonWidgetsTest {
    @Test def comboBoxWithNoItemsHasNoValue() {
        assertNull(edt(VisorComboBox("Items", Seq.empty[String]).value()))
    }

    @Test def spinnerSnapsTypedNegativeValueToNearestBound() {
        // Typing -500 and then losing focus commits the typed text, and the test expects -1, the
        // bound nearest to -500.
        val sp = edt(VisorSpinner(5, -1, 99, 1, 2))

        edt {
            sp.getTextField.setText("-500")
            // The focus listener is called directly because no real focus change happens in the
            // test.
            sp.focusLsn.focusLost(new FocusEvent(sp.getTextField, FocusEvent.FOCUS_LOST))
        }

        assertEquals(-1, edt(sp.asInt))
    }

    /** Split pane of the given panes, with a divider between each two. */
    private def splitPane(panes: JPanel*) = {
        val sp = new VisorActionSplitPane(new VisorAction("Switch"))

        panes.foreach(sp.addPane(_))

        sp
    }

    @Test def splitPaneDividerKeepsFixedSizeAfterOrientationChange() {
        val sp = edt(splitPane(new JPanel, new JPanel))

        edt {
            sp.setOrientation(VisorActionSplitPane.HORIZONTAL_SPLIT)
            sp.setSize(600, 600)
            sp.doLayout()
        }

        val d = edt(sp.getDividerAt(0))

        // The divider's thickness is the smaller of its two sides, and it must still equal its
        // preferred height.
        assertEquals(d.getPreferredSize.height, edt(math.min(d.getWidth, d.getHeight)))
    }

    @Test def splitPaneShowsDividerBetweenVisiblePanesAroundHiddenOne() {
        val mid = new JPanel
        val sp = edt(splitPane(new JPanel, mid, new JPanel))

        edt(mid.setVisible(false))

        assertEquals(1, edt(sp.getComponents.count(c => c.isInstanceOf[VisorActionSplitPaneDivider] && c.isVisible)))
    }

    @Test def splitPaneRemovingPaneDropsItsDividerAndProportion() {
        val (mid, last) = (new JPanel, new JPanel)
        val sp = edt(splitPane(new JPanel, mid, last))

        edt {
            sp.setProportionalLayout(true)
            // Proportions 0.2 and 0.3 leave 0.5 for the last pane. Removing the middle pane leaves
            // 0.2 and 0.5, so the one proportion left is 0.2 / 0.7, about 0.286.
            sp.setProportions(Array(0.2, 0.3))
            sp.remove(mid)
        }

        assertEquals(1, edt(sp.getComponents.count(_.isInstanceOf[VisorActionSplitPaneDivider])))
        assertSame(last, edt(sp.getPaneAt(1)))
        assertArrayEquals(Array(0.2 / 0.7), edt(sp.getProportions), 1e-9)
    }
}
