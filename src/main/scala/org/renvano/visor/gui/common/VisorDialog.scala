package org.renvano.visor.gui.common

import java.awt.event.{ActionEvent, ActionListener, KeyEvent, WindowEvent}
import java.awt.{Container, Cursor, Dialog, Dimension, Window}
import javax.swing._

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Visor dialog.
 */
abstract class VisorDialog(
    win: Window,
    isCloseOnEscEnabled: Boolean = true) extends JDialog(win) with VisorWindowAdapter {
    /** Dialog close status. */
    private var closeStatus: Int = -1

    assert(win != null)

    /** Currently active control. */
    protected var activeControl: Option[JComponent] = None

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)

    addWindowListener(this)

    /**
     * Close action.
     */
    protected val closeAct: VisorAction = VisorAction("Close",
        xmlElementToString(
            <html><b>Closes</b> Dialog</html>
        ), body = _ => close(JOptionPane.CANCEL_OPTION))

    private val escAct = new ActionListener {
        def actionPerformed(evt: ActionEvent) {
            close()
        }
    }

    // Register ESC close action if enabled.
    if (isCloseOnEscEnabled)
        getRootPane.registerKeyboardAction(escAct,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        )

    /**
     * Closes the dialog when its window is closing.
     *
     * @param e Window event.
     */
    override def windowClosing(e: WindowEvent) {
        close()
    }

    /**
     * Runs cleanup when the dialog window is closed.
     *
     * @param evt Window event.
     */
    override def windowClosed(evt: WindowEvent) {
        cleanup()
    }

    /**
     * Cleanup method that can be overriden by child classes, if needed.
     */
    def cleanup() {}

    /**
     * Sets currently active control. Active control will be focused, every time
     * when dialog is shown via `centerShow()` method.
     *
     * @param ctrl Currently active control.
     */
    def setActiveControl(ctrl: JComponent) {
        activeControl = Option(ctrl)
    }

    /**
     * Sets action that will be performed when Esc key is pressed.
     *
     * @param act Action to perform when Esc key is pressed.
     */
    protected def setEscAction(act: Action) {
        assert(act != null)

        getRootPane.registerKeyboardAction(
            new ActionListener {
                def actionPerformed(e: ActionEvent) {
                    eventQueue(act, 0, VisorDialog.this)
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        )
    }

    /**
     * Makes the button bound to the given action the default button of this dialog.
     *
     * @param act Action of the default button.
     * @param focused Whether the default button should become the active control.
     */
    protected def setDefaultAction(act: Action, focused: Boolean = true) {
        assert(act != null)

        findButton(getContentPane, act) match {
            case Some(b) =>
                getRootPane.setDefaultButton(b)

                if (focused)
                    setActiveControl(b)
            case _ => assert(assertion = false, "Unknown default button.")
        }
    }

    /**
     * Searches through all enclosed components for button
     * with action provided.
     *
     * @param c Component to search.
     * @param act Action to search.
     * @return Button if any.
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
            else if (component.isInstanceOf[Container])
                findButton(component.asInstanceOf[Container], act) match {
                    case Some(b) => btn = b
                    case None => ()
                }

            i += 1
        }

        Option(btn)
    }

    /** Previously used cursor. */
    private var storedCur: Cursor = null

    /**
     * Sets default wait cursor for this dialog.
     */
    def setWaitCursor() {
        assert(storedCur == null, "Cursor is already changed.")

        storedCur = getCursor

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))
    }

    /**
     * Restores previously set cursor for this dialog.
     */
    def restoreCursor() {
        assert(storedCur != null, "Cursor has not been changed.")

        setCursor(storedCur)

        storedCur = null
    }

    /**
     * Show this dialog centered relatively to its owner.
     */
    def centerShow(): VisorDialog = {
        pack()

        activeControl match {
            case Some(ctrl) =>
                if (ctrl.isEnabled)
                    ctrl.requestFocusInWindow()
            case _ => ()
        }

        setLocationRelativeTo(getOwner)

        // Repack the dialog after a short delay.
        spawn {
            perceptualDelay(100)

            eventQueue {
                pack()
            }
        }

        setVisible(true)

        this
    }

    /**
     * Closes this dialog window. May be overridden by
     * child classes.
     */
    def close() {
        setVisible(false)

        dispose()
    }

    /**
     * Closes this dialog window with given status.
     *
     * @param status Dialog close status.
     */
    def close(status: Int) {
        closeStatus = status
        
        close()
    }

    /**
     * Gets dialog close status.
     *
     * @return Dialog close status.
     */
    def status(): Int = closeStatus
    
    /**
     * Convenient method to make dialog non-resizable.
     *
     * @param width Width.
     * @param height Height.
     */
    def notResizable(width: Int, height: Int) {
        val dim = new Dimension(width, height)
        
        setMinimumSize(dim)
        setPreferredSize(dim)
        setResizable(false)
    }
}
