package org.renvano.visor.gui.common

import java.awt.event._
import javax.swing._
import java.beans.PropertyVetoException
import org.renvano.grid.util.scala.impl
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.images.VisorImages._
import java.util.concurrent.atomic.AtomicInteger

/**
 * Convenient adapter to create type-safe Swing-based UI actions.
 */
trait VisorAction extends AbstractAction with VisorMenuElement {
    /**
     * Fluent setter.
     *
     * @param key Key.
     * @param name Optional name (may contain single `&` that will be interpreted as mnemonic).
     * @param tooltip Optional tooltip.
     * @param icon Optional icon.
     * @param accl Optional key-binding.
     * @param hideActionText Whether or not to hide action text (used for tool bar buttons).
     * @param initialEnabled Initial enabled flag.
     * @return This for chaining.
     */
    def set(
        key: String,
        @Nullable name: String = null,
        @Nullable tooltip: String = null,
        @Nullable icon: String = null,
        @Nullable accl: KeyStroke = null,
        hideActionText: Boolean = false,
        initialEnabled: Boolean = true): VisorAction = {
        assert(key != null)

        putValue(javax.swing.Action.ACTION_COMMAND_KEY, key)
        putValue(javax.swing.Action.DEFAULT, key)
        putValue(javax.swing.Action.ACCELERATOR_KEY, accl)

        if (hideActionText)
            putValue(VisorAction.HIDE_ACTION_TEXT, true)

        setIcon(icon)
        setName(name)
        setTooltip(tooltip)
        setEnabled(initialEnabled)

        this
    }

    /**
     * Setter for a name.
     *
     * @param name Optional name (may contain single `&` that will be interpreted as mnemonic).
     *      If `null` - unset name and mnemonic.
     */
    def setName(@Nullable name: String = null) {
        if (name == null) {
            this.putValue(Action.NAME, null)
            this.putValue(Action.MNEMONIC_KEY, null)
        }
        else {
            this.putValue(Action.NAME, caption(name))

            val key = mnemonic(name)

            if (key != -1)
                this.putValue(Action.MNEMONIC_KEY, key)
            else
                this.putValue(Action.MNEMONIC_KEY, null)
        }
    }

    /**
     * Getter for a name.
     */
    def getName: String = getValue(Action.NAME).asInstanceOf[String]

    /**
     * Getter for an accelerator.
     */
    def getAccelerator: KeyStroke = getValue(Action.ACCELERATOR_KEY).asInstanceOf[KeyStroke]

    /**
     * Setter for an icon.
     *
     * @param icon Name of 16x16 PNG icon from standard GG Visor set.
     *      If `null` - unset icon.
     */
    def setIcon(@Nullable icon: String = null) {
        if (icon == null)
            putValue(Action.SMALL_ICON, null)
        else
            putValue(Action.SMALL_ICON, icon16(icon))
    }

    /**
     * Setter for a tooltip.
     *
     * @param tooltip Optional tooltip.
     *      If `null` - unset tooltip.
     */
    def setTooltip(@Nullable tooltip: String = null) {
        putValue(Action.SHORT_DESCRIPTION, tooltip)
    }

    /**
     * Convenient setter to enable/disable action with optional tooltip and accelerator.
     *
     * @param enabled Flag to set action enabled or disabled.
     * @param tip Tooltip to set if action is enabled.
     *      Accelerator will be added automatically if it is defined.
     */
    def setEnabledAndTip(enabled: Boolean, tip: scala.xml.Elem) {
        setEnabled(enabled)

        val accl = getAccelerator

        if (accl == null)
            setTooltip(xmlElementToString(<html>{tip}</html>))
        else
            setTooltip(xmlElementToString(<html>{tip} [{acceleratorText(accl)}]</html>))
    }

    /**
     * Convenient setter to enable/disable action with optional tip-enabled and tip-disabled and accelerator.
     *
     * @param enabled Flag to set action enabled or disabled.
     * @param tipEnabled Tooltip to set if action is enabled.
     * @param tipDisabled Tooltip to set if action is disabled.
     */
    def setEnabledAndTip(enabled: Boolean, tipEnabled: scala.xml.Elem, tipDisabled: scala.xml.Elem) {
        setEnabledAndTip(enabled, if (enabled) tipEnabled else tipDisabled)
    }

    /**
     * This method gets called by Swing subsystem on particular action.
     */
    override def actionPerformed(evt: ActionEvent) {
        try {
            act(evt)
        }
        catch {
            // Under normal conditions never happens.
            case e: PropertyVetoException => assert(false, e.getMessage)
        }
    }

    /**
     * Implementation of the Swing action body.
      *
      * @param evt Action's event.
     */
    protected def act(evt: ActionEvent)

    /**
     * This method should be overridden if action should be dynamically enabled/disabled.
     *
     * @return Whether this action should be enabled at this exact moment.
     */
    def shouldEnableNow: Boolean = true
}

/**
 * Companion object.
 */
object VisorAction {
    final val HIDE_ACTION_TEXT = "HideActionText"

    /** Key generator. */
    private val keyGen = new AtomicInteger(0)

    /**
     * Creates new action.
     *
     * @param key Key.
     * @param name Optional name.
     * @param tooltip Optional tooltip.
     * @param icon Optional icon.
     * @param accl Optional key-binding.
     * @param hideActionText Whether or not to hide action text (used for tool bar buttons).
     * @param body Action body.
     * @param initialEnabled Initial enabled flag.
     * @param enableIf By-name parameter that will be called each time [[VisorAction#shouldEnableNow]]
     *      is called. Note that `initialEnabled` parameter is only used for initial value and
     *      this method is called to determine if this action should be enabled or not at the time.
     * @return New action.
     */
    def apply(
        key: String = "auto.act." + keyGen.incrementAndGet(),
        @Nullable name: String = null,
        @Nullable tooltip: String = null,
        @Nullable icon: String = null,
        @Nullable accl: KeyStroke = null,
        hideActionText: Boolean = false,
        body: (ActionEvent) => Unit,
        initialEnabled: Boolean = true,
        enableIf: => Boolean = true): VisorAction = {
        assert(key != null)
        new VisorAction() {
            // It is safe to reference delegate here since it will be called
            // by Swing subsystem later.
            set(key, name, tooltip, icon, accl, hideActionText, initialEnabled)

            @impl def act(evt: ActionEvent) {
                body(evt)
            }

            override def shouldEnableNow = enableIf
        }
    }
}
