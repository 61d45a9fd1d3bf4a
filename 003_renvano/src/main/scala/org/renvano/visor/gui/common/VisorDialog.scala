package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils._

import java.awt.event._
import java.awt.{Cursor, Dialog, Window}
import javax.swing._
import java.awt.{Dimension, Container}

/**
 * An implementation for Visor dialog box.
 *
 * @param win Parent window.
 * @param isCloseOnEscEnabled Whether or not close on ESC should be enabled.
 */
abstract class VisorDialog(win: Window, isCloseOnEscEnabled: Boolean = true)
    extends JDialog(win.asInstanceOf[Window]) with VisorWindowAdapter {
    assert(win != null)

    // Set to non-negative value of the status when window closes.
    private[this] var closeStatus = -1

    // Active (from focus point of view) control.
    protected var activeControl: Option[JComponent] = None

    /**
     * Default close action for this dialog.
     */
    protected val closeAct = VisorAction("Close", xmlElementToString(<html><b>Closes</b> Dialog</html>)) {
        _ => this.close(JOptionPane.CANCEL_OPTION)
    }

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)

    setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)

    addWindowListener(this)

    private val escAct = new ActionListener() {
        override def actionPerformed(evt: ActionEvent) { close() }
    }

    if (isCloseOnEscEnabled)
        this.getRootPane.registerKeyboardAction(escAct,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW)

    /**
     * Sets active control within this dialog.
     *
     * @param ctrl Active control or `null` to reset to no control.
     */
    def setActiveControl(ctrl: JComponent) {
        activeControl = Option(ctrl)
    }

    /**
     * Convenient method to set action for ESC key.
     *
     * @param act Action to set for ESC key.
     */
    protected def setEscAction(act: Action) {
        assert(act != null)

        this.getRootPane.registerKeyboardAction(new ActionListener() {
            override def actionPerformed(e: ActionEvent) {
                eventQueue(act, 0, VisorDialog.this)
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
    }

    /**
     * Convenient method to set default action.
     *
     * @param act Action to set.
     * @param focused If `true` also sets active control to button with this action.
     */
    protected def setDefaultAction(act: Action, focused: Boolean = true) {
        assert(act != null)

        findButton(this.getContentPane, act) match {
            case Some(b) =>
                this.getRootPane.setDefaultButton(b)

                if (focused)
                    setActiveControl(b)
            case None =>
                assert(assertion = false, "Unknown default button.")
        }
    }

    /**
     * Tries to find button with given action set for given container.
     *
     * @param c Container to find button in.
     * @param act Action to search for.
     */
    private def findButton(c: Container, act: Action): Option[JButton] = {
        assert(c != null)
        assert(act != null)

        var btn: JButton = null

        val cc = c.getComponents

        var i = 0

        while (i < cc.length && btn == null) {
            val component = cc(i)

            if (component.isInstanceOf[JButton] && component.asInstanceOf[JButton].getAction == act)
                btn = component.asInstanceOf[JButton]
            else if (component.isInstanceOf[Container]) {
                findButton(component.asInstanceOf[Container], act) match {
                    case Some(b) => btn = b
                    case None => // No-op.
                }
            }

            i += 1
        }

        Option(btn)
    }

    // Saved old state.
    private var storedCur: Cursor = null

    /**
     * Changes cursor to 'wait' cursor. Cursor must not have been changed already
     * without being restored.
     */
    def setWaitCursor() {
        assert(storedCur == null, "Cursor is already changed.")

        storedCur = getCursor

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))
    }

    /**
     * Restores previous cursor after it's been changed to 'wait' cursor. Cursor must
     * have been changed before.
     */
    def restoreCursor() {
        assert(storedCur != null, "Cursor has not been changed.")

        setCursor(storedCur)

        storedCur = null
    }

    /**
     * Shows center-screen modal dialog and transfers focus to first component.
     */
    def centerShow(): VisorDialog = {
        pack()

        activeControl match {
            case Some(ctrl) =>
                if (ctrl.isEnabled)
                    ctrl.requestFocusInWindow()
            case None =>
                // No-op.
        }

        setLocation(centerPoint(getOwner, this))

        // Re-pack shortly after the dialog is shown.
        spawn {
            Thread.sleep(100)

            // This should be made on AWT event thread.
            eventQueue {
                pack()
            }
        }

        setVisible(true)
        
        this
    }

    /**
     * Window closing callback. This implementation calls `close()`.
     *
     * @param e Window event.
     */
    override def windowClosing(e: WindowEvent) {
        this.close()
    }

    /**
     * Window closed callback. This implementation calls `cleanup()`.
     *
     * @param evt Window event.
     */
    override def windowClosed(evt: WindowEvent) {
        cleanup()
    }

    /**
     * Optional method which will be called when 'windowClosed' event happened.
     */
    def cleanup() {
        // No-op.
    }

    /**
     * Close callback.
     */
    def close() {
        setVisible(false)

        dispose()
    }

    /**
     * Sets close status and closes the window.
     *
     * @param status Status to set.
     */
    def close(status: Int) {
        closeStatus = status

        close()
    }

    /**
     * Gets close status.
     */
    def status(): Int = {
        closeStatus
    }

    /**
     * Disables the ability to resize for this dialog with given `width` and `height`.
     *
     * @param width Window width.
     * @param height Window height.
     */
    def notResizable(width: Int, height: Int) {
        val dim = new Dimension(width, height)

        setMinimumSize(dim)
        setPreferredSize(dim)
        setResizable(false)
    }
}
