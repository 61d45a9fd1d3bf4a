package org.renvano.visor.gui.tabs

import java.awt.event._
import java.awt.Dimension
import javax.swing._

import net.miginfocom.swing.MigLayout

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorCloseButton, VisorStyledLabel, VisorValueTextField}
import org.renvano.visor.gui.images.VisorImages
import org.jetbrains.annotations._

import scala.math._

/**
 * Companion object that defines apply method.
 */
object VisorTabComponent {
    /** Maximum length of tab name. */
    private final val MAX_LEN = 45

    /**
     * Creates new tab UI component.
     *
     * @param tab Tab.
     * @param text Tab UI component.
     * @param icon Optional tab icon name.
     * @param closable Whether or not tab can be closed.
     * @param nameIsValid Callback returning `true` if tab rename is valid.
     * @param onRename Callback when tab was successfully renamed.
     */
    def apply(
        tab: VisorTabbed,
        text: String,
        @Nullable icon: String = null,
        closable: Boolean = true,
        nameIsValid: (String, VisorTabbed) => Boolean = (_, _) => true,
        onRename: () => Unit = () => {}) = new VisorTabComponent(
        tab, text, if (icon == null) null else VisorImages.icon16(icon), closable, nameIsValid, onRename)
}

/**
 * Tab UI component.
 *
 * @param tab Tab.
 * @param initText Text.
 * @param icon Icon.
 * @param closable Whether or not tab can be closed.
 * @param nameIsValid Callback returning `true` if tab rename is valid.
 * @param onRename Callback when tab was successfully renamed.
 */
class VisorTabComponent(
    val tab: VisorTabbed,
    initText: String,
    val icon: Icon,
    val closable: Boolean = true,
    nameIsValid: (String, VisorTabbed) => Boolean = (_, _) => true,
    onRename: () => Unit = () => {}
) extends JPanel(new MigLayout("ins 0", "")) {
    assert(tab != null)
    assert(initText != null)

    setOpaque(false)

    /** Tab icon. */
    private[this] val iconLb = VisorStyledLabel(icon)

    /** Tab name */
    private[this] val textLb = VisorStyledLabel(initText)

    /**
     * Tab re-name editor.
     */
    private[this] val ed = VisorValueTextField("", <html>Rename Current Tab</html>, 10, VisorTabComponent.MAX_LEN)

    ed.setVisible(false)

    setName(initText)

    add(iconLb)
    add(textLb, "hidemode 3")
    add(ed, "hidemode 3")

    private[this] val closeBtn =
        if (closable)
            Some(new VisorCloseButton(() => tab.closeTab(), <html><b>Close</b> This Tab</html>))
        else
            None

    closeBtn.foreach(add)

    setBorder(BorderFactory.createEmptyBorder(3, 0, 1, 0))

    /**
     * This method gets called by the UI delegate to update the component UI.
     *
     * Ignore L&F changes.
     */
    override final def updateUI() = ()

    /**
     * Enables or disables this component, depending on the value of the parameter `enabled`. An enabled component
     * can respond to user input and generate events. Components are enabled initially by default.
     *
     * @param enabled If `true`, this component is enabled; otherwise this component is disabled.
     */
    override def setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        iconLb.setEnabled(enabled)
        textLb.setEnabled(enabled)
    }

    /**
     * Sets the name of the component to the specified string.
     *
     * @param name The string that is to be this component's name.
     */
    override def setName(name: String) {
        super.setName(name)

        textLb.setText(name)
    }

    /**
     * Sets tab icon.
     *
     * @param icon New icon.
     */
    def setIcon(icon: Icon): Unit = iconLb.setIcon(icon)

    /** Selects this tab on mouse press. */
    private[this] lazy val lsnr = new MouseAdapter {
        override def mousePressed(e: MouseEvent) {
            tab.owner.setSelectedIndex(tab.owner.indexOfComponent(tab))
        }
    }

    /**
     * Sets popup actions for this tab.
     *
     * @param acts Popup actions.
     */
    def addPopup(acts: => Seq[Any]) = {
        val items = acts

        removeMouseListener(lsnr)

        if (items.nonEmpty) {
            VisorGuiUtils.addPopup(this, () => items)

            addMouseListener(lsnr)
        }
    }

    /**
     * Starts renaming this tab.
     */
    def startRename() {
        if (isEnabled) {
            ed.setText(textLb.getText)
            ed.setMinimumSize(new Dimension(min(max(100, textLb.getWidth), 400), 0))
            textLb.setVisible(false)
            ed.setVisible(true)
            ed.requestFocusInWindow()

            ed.addFocusListener(focusLostLsnr)
        }
    }

    /**
     * Stops renaming this tab and commit changes.
     */
    def stopRename() {
        if (ed.isVisible)
            commitRename()
    }

    /**
     * @param newName Name to commit.
     */
    private[this] def commitRename0(newName: String) {
        setName(newName)

        val curIx = tab.owner.indexOfTabComponent(this)

        tab.owner.setToolTipTextAt(curIx, VisorGuiUtils.xmlElementToString(tab.tooltip))
        tab.owner.setTitleAt(curIx, newName)

        ed.setVisible(false)
        textLb.setVisible(true)

        onRename()
    }

    /**
     * Commit tab renaming.
     */
    private[this] def commitRename() {
        ed.removeFocusListener(focusLostLsnr)

        val newName = ed.getText.trim

        if (newName.isEmpty || textLb.getText == newName) // Name was not changed or empty.
            rollbackRename()
        else if (nameIsValid(newName, tab)) // Name is unique.
            commitRename0(newName)
        else {
            var i = 1
            var newName2 = newName + " (Copy - " + i + ")"

            while (!nameIsValid(newName2, tab) && newName2.length < VisorTabComponent.MAX_LEN) {
                i = i + 1

                newName2 = newName + " (Copy - " + i + ")"
            }

            if (newName2.length > VisorTabComponent.MAX_LEN || !nameIsValid(newName2, tab))
                rollbackRename()
            else
                commitRename0(newName2)
        }
    }

    /**
     * Rollback tab renaming.
     */
    private[this] def rollbackRename() {
        ed.removeFocusListener(focusLostLsnr)

        textLb.setVisible(true)
        ed.setVisible(false)
    }

    /** Focus listener that commit changes when editor lost focus. */
    private[this] val focusLostLsnr = new FocusAdapter {
        override def focusLost(e: FocusEvent) {
            commitRename()
        }
    }

    // Enter commits renaming, Escape rolls it back.
    ed.addKeyListener(new KeyAdapter {
        override def keyPressed(e: KeyEvent) {
            e.getKeyCode match {
                case KeyEvent.VK_ENTER => commitRename()
                case KeyEvent.VK_ESCAPE => rollbackRename()
                case _ =>
            }
        }
    })
}
