package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils._

import javax.swing._
import java.awt._
import java.awt.event._
import org.renvano.visor.utils._
import VisorDebug._

/**
 * ==Overview==
 * Base class for all dialogs.
 */
abstract class VisorDialog(private[this] val win: Window, isCloseOnEscEnabled: Boolean = true)
    extends JDialog(win) with VisorWindowAdapter {
    assert(win != null)

    /** Stores closing code. */
    protected var closeStatus = -1

    /** Active control. */
    protected var activeControl: Option[JComponent] = None

    /**
     * Sets active control. Active control gets focused in `centerShow()` call.
     *
     * @param ctrl Control to set focus on in `centerShow()` call.
     */
    def setActiveControl(ctrl: JComponent) {
        activeControl = Option(ctrl)
    }

    setName(this.getClass.getSimpleName)

    /** Close dialog action. */
    protected val closeAct = VisorAction("Close", <html><b>Closes</b> Dialog</html>) { _ =>
        cancel()
    }

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)

    addWindowListener(this)

    /**
     * Sets escape action.
     *
     * @param act Action to invoke on escape.
     */
    protected def setEscAction(act: Action) {
        assert(act != null)

        getRootPane.registerKeyboardAction(
            new ActionListener {
                override def actionPerformed(e: ActionEvent) {
                    eventQueue(act, 0, VisorDialog.this)
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        )
    }

    /**
     * Sets default action.
     *
     * @param act Action to set default.
     * @param focused Whether or not button for action should be focused.
     */
    protected def setDefaultAction(act: Action, focused: Boolean = true) {
        assert(act != null)

        findButton(getContentPane, act) match {
            case Some(b) =>
                getRootPane.setDefaultButton(b)

                if (focused)
                    setActiveControl(b)
            case None => assert(false, "Unknown default button.")
        }
    }

    /**
     * Recursively searches container for a button bound to given action.
     *
     * @param c Container to search in.
     * @param act Action of the button.
     * @return Found button, if any.
     */
    private def findButton(c: Container, act: Action): Option[JButton] = {
        assert(c != null)
        assert(act != null)

        var btn: JButton = null

        for (c <- c.getComponents if btn == null)
            c match {
                case b: JButton if b.getAction == act => btn = b
                case t: Container => findButton(t, act) match {
                    case Some(b) => btn = b
                    case None => // No-op.
                }
                case _ => // No-op.
            }

        Option(btn)
    }

    if (DEBUG_DIALOG)
        setTitle(this.getClass.getSimpleName)

    /** Escape action listener. */
    private val escAct = new ActionListener {
        override def actionPerformed(evt: ActionEvent) {
            close()
        }
    }

    if (isCloseOnEscEnabled)
        getRootPane.registerKeyboardAction(escAct, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW)

    /** Cursor stored by `setWaitCursor` method. */
    private var storedCur: Cursor = _

    /**
     * Sets cursor to `Cursor.WAIT_CURSOR`.
     */
    def setWaitCursor() {
        assert(storedCur == null, "Cursor is already changed.")

        storedCur = getCursor

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))
    }

    /**
     * Restores cursor.
     */
    def restoreCursor() {
        assert(storedCur != null, "Cursor has not been changed.")

        setCursor(storedCur)

        storedCur = null
    }

    /**
     * Shows frame centered on screen.
     */
    def centerShow(): VisorDialog = {
        pack()

        activeControl match {
            case Some(ctrl) if ctrl.isEnabled => ctrl.requestFocusInWindow()
            case _ =>
        }

        setLocationRelativeTo(getOwner)

        // Packs dialog once more after a short delay.
        spawn("centerShow", {
            perceptualDelay(100)

            eventQueue(() => pack())
        })

        setVisible(true)

        this
    }

    /**
     * {@inheritDoc}
     */
    override def windowClosing(e: WindowEvent) {
        close()
    }

    /**
     * {@inheritDoc}
     */
    override def windowClosed(evt: WindowEvent) {
        cleanup()
    }

    /**
     * Cleanups state of frame before hiding.
     */
    def cleanup() {
        // No-op.
    }

    /**
     * Cleanups resources and closes dialog.
     */
    def close() {
        setVisible(false)
        dispose()
    }

    /**
     * Cleanups resources and closes dialog with code.
     *
     * @param status Status code.
     */
    def close(status: Int) {
        closeStatus = status

        close()
    }

    /**
     * Cancels dialog.
     */
    def cancel() {
        close(2)
    }

    /**
     * Marks dialog as "Ok".
     */
    def ok() {
        close(0)
    }

    /**
     * Returns `true` if dialog was closed by `ok` method - false otherwise.
     *
     * @return `True` if dialog was "Ok", `false` otherwise.
     */
    def isOk(): Boolean = {
        closeStatus == 0
    }

    /**
     * Gets status of closing.
     *
     * @return Closing status.
     */
    def status(): Int = {
        closeStatus
    }

    /**
     * Fixes dialog size and disables resizing.
     *
     * @param width Dialog width.
     * @param height Dialog height.
     */
    def notResizable(width: Int, height: Int) {
        val dim = new Dimension(width, height)

        setMinimumSize(dim)
        setPreferredSize(dim)

        setResizable(false)
    }
}
