/*
 * Base for modal dialogs. The constructor makes the dialog toolkit-modal, routes the window's
 * close button through windowClosing and binds ESC to close. Subclasses add their buttons first,
 * then call setDefaultAction, because it searches the content pane for them. Last comes
 * centerShow, which returns only after the modal dialog closes; status then gives the code passed
 * to close(status), or -1 if the dialog was closed another way.
 */
package org.renvano.visor.gui.common

import java.awt.event._
import java.awt.{Component, Container, Cursor, Dialog, Window}

import javax.swing._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * GUI `dialog` implementation.
 */
abstract class VisorDialog(win: Window, isCloseOnEscEnabled: Boolean = true)
    extends JDialog(win) with VisorWindowAdapter {
    assert(win != null)

    // Default parameters.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    // With DO_NOTHING_ON_CLOSE set, the frame's close button only hides and disposes the dialog
    // through the windowClosing listener registered next.
    setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)
    addWindowListener(this)

    /**
     * Stays -1 unless close(status) runs, so ESC and window-close leave it at -1, while closeAct
     * stores CANCEL_OPTION.
     */
    private var closeStatus = -1

    val closeAct = VisorAction("Close", "<html><b>Closes</b> Dialog</html>") {
        (x: ActionEvent) => {
            close(JOptionPane.CANCEL_OPTION)
        }
    }

    // Default action for 'ESC' which can be changed.
    private val escAct: ActionListener = new ActionListener() {
        def actionPerformed(evt: ActionEvent) {
            close()
        }
    }

    // Registering another ESC binding later through setEscAction replaces this one in the root
    // pane, because both use the same keystroke and condition.
    if (isCloseOnEscEnabled)
        getRootPane.registerKeyboardAction(escAct, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW)

    /**
     * A null value means the cursor is not changed, so setWaitCursor and restoreCursor must
     * strictly alternate, as their asserts check.
     */
    private var storedCur: Cursor = null

    /**
     * Sets escape action.
     *
     * @param act Action to set.
     */
    def setEscAction(act: Action) {
        assert(act != null)

        getRootPane.registerKeyboardAction(new ActionListener() {
            def actionPerformed(e: ActionEvent) {
                // The action is handed to eventQueue with id 0 and this dialog as the source,
                // instead of being run directly in the key listener.
                eventQueue(act, 0, VisorDialog.this)
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
    }

    /**
     * Sets default action, e.g. OK or Process.
     *
     * @param  act Action to set.
     */
    def setDefaultAction(act: Action) {
        assert(act != null)

        // Only buttons already added to the content pane are found, so this must be called after
        // the dialog's layout is built.
        findButton(getContentPane, act) match {
            case Some(btn) => getRootPane.setDefaultButton(btn)
            case None => assert(assertion = false, "Unknown default button.")
        }
    }

    /**
     * Recursively finds button with given action.
     *
     * @param c Initial container to search from.
     * @param act Action to check.
     */
    private def findButton(c: Container, act: Action): Option[JButton] = {
        assert(c != null)
        assert(act != null)

        var btn: JButton = null

        val cc = c.getComponents

        var i = 0

        // Depth-first search in component order that stops at the first match. A JButton whose
        // action differs still falls to the Container case and is searched as well.
        while (i < cc.length && btn == null) {
            val comp: Component = cc(i)

            comp match {
                case b: JButton if b.getAction == act =>
                    btn = b
                case cont: Container =>
                    findButton(cont, act) match {
                        case Some(x) => btn = x
                        case None => // No-op.
                    }

                case _ => // No-op.
            }

            i += 1
        }

        // Gives None when no button anywhere below c holds this action.
        Option(btn)
    }

    /**
     * Sets wait cursor, remembering the current one.
     */
    protected def setWaitCursor() {
        assert(storedCur == null, "Cursor is already changed.")

        storedCur = getCursor

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))
    }

    /**
     * Restores cursor remembered by `setWaitCursor`.
     */
    protected def restoreCursor() {
        assert(storedCur != null, "Cursor has not been changed.")

        setCursor(storedCur)

        storedCur = null
    }

    /**
     * Packs dialog, centers it over its owner and shows it.
     */
    def centerShow(): VisorDialog = {
        pack()

        // The first pack gives the size that centerPoint uses to place the dialog over its owner.
        setLocation(centerPoint(getOwner, VisorDialog.this))

        // Re-pack after a short delay.
        spawn {
            // About 100 ms after showing, the dialog is packed again through eventQueue, so the
            // size is refreshed once it is visible.
            Thread.sleep(100)

            eventQueue(() => pack())
        }

        // The dialog is modal, so this call blocks until the dialog closes, and the return below
        // comes after that.
        setVisible(true)

        this
    }

    def windowClosing(e: WindowEvent) {
        close()
    }

    def close() {
        setVisible(false)
        dispose()
    }

    def close(status: Int) {
        // The status is stored before closing, so it is already set when the blocking setVisible
        // in centerShow returns.
        this.closeStatus = status

        close()
    }

    def status = closeStatus
}
