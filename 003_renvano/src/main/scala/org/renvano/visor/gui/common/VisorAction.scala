package org.renvano.visor.gui.common

import java.awt.event._
import javax.swing._
import java.beans.PropertyVetoException

import scala.xml._

import org.jetbrains.annotations._
import javax.swing.text.JTextComponent

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.images.VisorImages._

/**
 * Convenient Scala-style action adapter.
 */
object VisorAction {
    /**
     * Action property key to hide the action's text.
     */
    final val HIDE_ACTION_TEXT = "HideActionText"

    /** Generator of unique action keys. */
    final private val keyGen = new java.util.concurrent.atomic.AtomicInteger(0)

    /**
     * Companion object constructor
     */
    def apply(
        @Nullable name: String = null,
        @Nullable tooltip: String = null,
        @Nullable icon: String = null,
        @Nullable accl: KeyStroke = null,
        hideActionText: Boolean = false,
        initialEnabled: Boolean = true,
        initialSelected: Option[Boolean] = None,
        body: (ActionEvent) => Unit): VisorAction = {
        new VisorAction {
            @impl protected def act(evt: ActionEvent) { body(evt) }

            set(name, tooltip, icon, accl, hideActionText, initialEnabled, initialSelected)
        }
    }
}

/**
 * Convenient Scala-style support for action adapter with mixin-style body initialization.
 */
trait VisorAction extends AbstractAction with VisorMenuElement {
    /**
     * Action body.
     *
     * @param evt Event.
     */
    protected def act(evt: ActionEvent)

    /**
     * Initialize action.
     */
    def set(
        @Nullable name: String = null,
        @Nullable tooltip: String = null,
        @Nullable icon: String = null,
        @Nullable accl: KeyStroke = null,
        hideActionText: Boolean = false,
        initialEnabled: Boolean = true,
        initialSelected: Option[Boolean] = None
    ): VisorAction = {
        // Unique key of this action.
        val key = "actionKey_" + VisorAction.keyGen.incrementAndGet()

        this.putValue(Action.ACTION_COMMAND_KEY, key)
        this.putValue(Action.DEFAULT, key)
        this.putValue(Action.ACCELERATOR_KEY, accl)

        if (hideActionText)
            this.putValue(VisorAction.HIDE_ACTION_TEXT, hideActionText)

        setIcon(icon)
        setName(name)
        setTooltip(tooltip)
        setEnabled(initialEnabled)

        initialSelected match {
            case Some(selected) => setSelected(selected)
            case None => ()
        }

        this
    }

    /**
     * Sets this action's name.
     *
     * @param name Action name.
     */
    def setName(@Nullable name: String = null) {
        if (name == null) {
            this.putValue(Action.NAME, null)
            this.putValue(Action.MNEMONIC_KEY, null)
        }
        else {
            this.putValue(Action.NAME, VisorGuiUtils.caption(name))

            val key = VisorGuiUtils.mnemonic(name)

            if (key != -1)
                this.putValue(Action.MNEMONIC_KEY, key: Integer)
            else
                this.putValue(Action.MNEMONIC_KEY, null)
        }
    }

    /**
     * Gets the name for this action.
     */
    def getName: String = {
        getValue(Action.NAME).asInstanceOf[String]
    }

    /**
     * Gets the accelerator for this action.
     */
    def getAccelerator: KeyStroke = {
        getValue(Action.ACCELERATOR_KEY).asInstanceOf[KeyStroke]
    }

    /**
     * Sets this action's icon.
     *
     * @param icon Action icon.
     */
    def setIcon(@Nullable icon: String = null) {
        if (icon == null)
            this.putValue(Action.SMALL_ICON, null)
        else
            this.putValue(Action.SMALL_ICON, icon16(icon))
    }

    /**
     * Sets this action's tooltip.
     *
     * @param tooltip Action tooltip.
     */
    def setTooltip(@Nullable tooltip: String = null) {
        this.putValue(Action.SHORT_DESCRIPTION, tooltip)
    }

    /**
     * Sets action's selected state.
     *
     * @param selected Selected state.
     */
    def setSelected(selected: Boolean) {
        this.putValue(Action.SELECTED_KEY, selected)
    }

    /**
     * Sets actions enabled toggle and its tooltip.
     *
     * @param enabled Enabled flag.
     * @param tip Tooltip to set.
     */
    def setEnabledAndTip(enabled: Boolean, tip: Elem) {
        VisorGuiUtils.eventQueue {() =>
            setEnabled(enabled)

            val accl = getAccelerator

            if (accl == null)
                setTooltip(VisorGuiUtils.xmlElementToString(<html>{tip}</html>))
            else
                setTooltip(VisorGuiUtils.xmlElementToString(
                    <html>{tip} [{VisorGuiUtils.acceleratorText(accl)}]</html>))
        }
    }


    /**
     * Sets actions enabled toggle and its tooltip depending on enabled value.
     *
     * @param enabled Enabled flag.
     * @param tipEnabled Tooltip to set when `enabled` is `true`.
     * @param tipDisabled Tooltip to set when `enabled` is `false`.
     */
    def setEnabledAndTip(enabled: Boolean, tipEnabled: Elem, tipDisabled: Elem) {
        setEnabledAndTip(enabled, if (enabled) tipEnabled else tipDisabled)
    }

    /**
     * Delegates to `act`; a vetoed property change fails an assertion.
     *
     * @param evt Event.
     */
    override def actionPerformed(evt: ActionEvent) {
        try
            act(evt)
        catch {
            case e: PropertyVetoException => assert(assertion = false, e.getMessage)
        }
    }

    /**
     * Executes this action.
     *
     * @param source Object this action should pretend to be triggered by.
     */
    def execute(source: Any) {
        act(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "execute"))
    }
}

/**
 * Base class for actions bound to a text component.
 */
abstract class VisorTextAction(
    val comp: JTextComponent,
    @Nullable name: String = null,
    @Nullable tooltip: String = null,
    @Nullable icon: String = null,
    @Nullable accl: KeyStroke = null,
    hideActionText: Boolean = false,
    initialEnabled: Boolean = true,
    body: (ActionEvent) => Unit) extends AbstractAction with VisorAction {
    /**
     *
     * @param evt Event.
     */
    @impl def act(evt: ActionEvent) {
        body(evt)
    }

    /**
     * Whether or not this action is active.
     */
    def active: Boolean

    assert(comp != null) // Sanity check.

    set(
        name = name,
        tooltip = tooltip,
        icon = icon,
        accl = accl,
        hideActionText = hideActionText,
        initialEnabled = initialEnabled
    )
}
