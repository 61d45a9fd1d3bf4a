package org.renvano.visor.gui.common

import java.awt.EventQueue._
import java.awt.event.ActionEvent
import java.beans.PropertyVetoException
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.text.JTextComponent
import javax.swing.{AbstractAction, Action, KeyStroke}

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.images.VisorImages.icon16
import org.jetbrains.annotations.Nullable

import scala.xml._

/**
 * Custom action implementation.
 *
 * @param name Optional name to set on action.
 * @param tooltip Optional tooltip to set on action.
 * @param icon Optional icon name to set on action.
 * @param accl Optional keyboard accelerator.
 * @param hideActionText Whether to hide action text.
 * @param initialEnabled Initial value of enabling.
 * @param initialSelected Initial value of selection.
 * @param body Closure to execute in action handler.
 */
class VisorAction(
    @Nullable name: String = null,
    @Nullable tooltip: String = null,
    @Nullable icon: String = null,
    @Nullable accl: KeyStroke = null,
    hideActionText: Boolean = false,
    initialEnabled: Boolean = true,
    initialSelected: Option[Boolean] = None,
    body: ActionEvent => Unit = _ => ()) extends AbstractAction with VisorMenuElement {
    /** Action key. */
    val key = "actionKey_" + VisorAction.keyGen.incrementAndGet()

    putValue(Action.ACTION_COMMAND_KEY, key)
    putValue(Action.DEFAULT, key)
    putValue(Action.ACCELERATOR_KEY, accl)

    if (hideActionText)
        putValue(VisorAction.HIDE_ACTION_TEXT, true)

    setIcon0(icon)
    setName0(name)
    setTooltip0(tooltip)
    setEnabled(initialEnabled)
    initialSelected.foreach(setSelected0)

    /**
     * Sets new name to this action.
     *
     * @param name Optional name.
     */
    private[this] def setName0(@Nullable name: String) {
        if (name == null) {
            putValue(Action.NAME, null)
            putValue(Action.MNEMONIC_KEY, null)
        }
        else {
            putValue(Action.NAME, caption(name))

            val mnemonicKey = mnemonic(name)

            if (mnemonicKey != -1)
                putValue(Action.MNEMONIC_KEY, mnemonicKey)
            else
                putValue(Action.MNEMONIC_KEY, null)
        }
    }

    /**
     * Sets new name to this action.
     *
     * @param name Optional name.
     */
    def setName(@Nullable name: String = null) {
        assert(isDispatchThread)

        setName0(name)
    }

    /**
     * Sets new name and tip to this action.
     *
     * @param name Optional name.
     * @param tooltip Optional tooltip.
     */
    def setNameAndTip(@Nullable name: String = null, @Nullable tooltip: String = null) {
        setName(name = name)
        setTooltip(tooltip = tooltip)
    }

    /**
     * Gets name of this action.
     *
     * @return Optional name of the action.
     */
    def getName: String =
        getValue(Action.NAME).asInstanceOf[String]

    /**
     * Gets key accelerator of this action.
     *
     * @return Optional accelerator of the action.
     */
    def getAccelerator: KeyStroke =
        getValue(Action.ACCELERATOR_KEY).asInstanceOf[KeyStroke]

    /**
     * Sets icon on this action.
     *
     * @param icon Optional icon name.
     */
    private[this] def setIcon0(@Nullable icon: String) {
        if (icon == null)
            putValue(Action.SMALL_ICON, null)
        else
            putValue(Action.SMALL_ICON, icon16(icon))
    }

    /**
     * Sets icon on this action.
     *
     * @param icon Optional icon name.
     */
    def setIcon(@Nullable icon: String = null) {
        assert(isDispatchThread)

        setIcon0(icon)
    }

    /**
     * Sets tooltip on this action.
     *
     * @param tooltip Optional tooltip.
     */
    private[this] def setTooltip0(@Nullable tooltip: String) {
        putValue(Action.SHORT_DESCRIPTION, tooltip)
    }

    /**
     * Sets tooltip on this action.
     *
     * @param tooltip Optional tooltip.
     */
    def setTooltip(@Nullable tooltip: String = null) {
        assert(isDispatchThread)

        setTooltip0(tooltip)
    }

    /**
     * Set selection on this action.
     *
     * @param selected Selection flag.
     */
    private[this] def setSelected0(selected: Boolean) {
        putValue(Action.SELECTED_KEY, selected)
    }

    /**
     * Set selection on this action.
     *
     * @param selected Selection flag.
     */
    def setSelected(selected: Boolean) {
        assert(isDispatchThread)

        setSelected0(selected)
    }

    /**
     * Sets enabled flag and tool tip on this action.
     *
     * @param enabled Enabled flag.
     * @param tip Tool tip.
     */
    def setEnabledAndTip(enabled: Boolean, tip: Elem) {
        assert(isDispatchThread)

        setEnabled(enabled)

        val accl = getAccelerator

        val tipXml = tip

        // Add accelerator to tooltip.
        val modTip = tipXml match {
            case Elem(namespace, "span", attrs, scope, ch @ _*) if accl == null =>
                <html>{ ch }</html>

            case Elem(namespace, "html", attrs, scope, ch @ _*) if accl != null =>
                <html>{ ch } [{ acceleratorText(accl) }]</html>

            case Elem(namespace, "span", attrs, scope, ch @ _*) if accl != null =>
                <html>{ ch } [{ acceleratorText(accl) }]</html>

            case _ => tipXml
        }

        setTooltip(xmlElementToString(modTip))
    }

    /**
     * Sets enabled flag and tool tip on this action.
     *
     * @param enabled Enabled flag.
     * @param tipEnabled Tool tip when enabled == true.
     * @param tipDisabled Tool tip when enabled == false.
     */
    def setEnabledAndTip(enabled: Boolean, tipEnabled: Elem, tipDisabled: Elem) {
        setEnabledAndTip(enabled = enabled, tip = if (enabled) tipEnabled else tipDisabled)
    }

    /**
     * Delegates to `act` method to make it more Swing friendly.
     *
     * @param evt Action event.
     */
    override def actionPerformed(evt: ActionEvent) {
        try
            act(evt)

        catch {
            case e: PropertyVetoException => assert(assertion = false, e.getMessage)
        }
    }

    /**
     * Delegates to closure to make it more Scala friendly.
     *
     * @param evt Action event.
     */
    protected def act(evt: ActionEvent) {
        assert(isDispatchThread)

        body(evt)
    }

    /**
     * Executes this action by sending an action event with the given source.
     *
     * @param src Optional source of action event.
     */
    def execute(src: Any) {
        act(new ActionEvent(src, ActionEvent.ACTION_PERFORMED, "execute"))
    }
}

/**
 * Visor text action.
 * This action's enabled status is initialized from `active` on creation.
 *
 * @param comp Text component the action works on.
 * @param name Optional name to set on action.
 * @param tooltip Optional tooltip to set on action.
 * @param icon Optional icon name to set on action.
 * @param accl Optional keyboard accelerator.
 * @param hideActionText Whether to hide action text.
 * @param body Closure to execute in action handler.
 */
abstract class VisorTextAction(
    val comp: JTextComponent,
    @Nullable name: String = null,
    @Nullable tooltip: String = null,
    @Nullable icon: String = null,
    @Nullable accl: KeyStroke = null,
    hideActionText: Boolean = false,
    body: ActionEvent => Unit)
    extends VisorAction(name, tooltip, icon, accl, hideActionText, body = body) {
    assert(comp != null)

    setEnabled(active)

    /**
     * @return `True` if action should be enabled.
     */
    def active: Boolean
}

/**
 * Companion object.
 */
object VisorAction extends Serializable {
    /** Property name for hiding action text. */
    final val HIDE_ACTION_TEXT = "HideActionText"

    /** Key generator. */
    private final val keyGen = new AtomicInteger(0)

    /**
     * Creates new action.
     *
     * @param name Optional name to set on action.
     * @param tooltip Optional tooltip to set on action.
     * @param icon Optional icon name to set on action.
     * @param accl Optional keyboard accelerator.
     * @param hideActionText Whether to hide action text.
     * @param initialEnabled Initial value of enabling.
     * @param initialSelected Initial value of selection.
     * @param body Closure to execute in action handler.
     * @return New action.
     */
    def apply(
        @Nullable name: String = null,
        @Nullable tooltip: String = null,
        @Nullable icon: String = null,
        @Nullable accl: KeyStroke = null,
        hideActionText: Boolean = false,
        initialEnabled: Boolean = true,
        initialSelected: Option[Boolean] = None,
        body: ActionEvent => Unit): VisorAction =
        new VisorAction(name, tooltip, icon, accl, hideActionText, initialEnabled, initialSelected, body)

    /**
     * Creates new action from its name, tooltip and icon, with the body given apart.
     *
     * @param name Name to set on action.
     * @param tooltip Tooltip to set on action.
     * @param icon Icon name to set on action.
     * @param body Closure to execute in action handler.
     * @return New action.
     */
    def apply(name: String, tooltip: String, icon: String)(body: ActionEvent => Unit): VisorAction =
        new VisorAction(name, tooltip, icon, body = body)
}
