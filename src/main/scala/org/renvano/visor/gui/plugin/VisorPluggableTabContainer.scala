package org.renvano.visor.gui.plugin

import javax.swing._
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.visor.plugin.VisorPluggableTab
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.images.VisorMissingIcon
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Visor pluggable tab.
 */
class VisorPluggableTabContainer(pluggableTab: VisorPluggableTab, val owner: JTabbedPane)
    extends VisorDockableTab with VisorPluginSafeExecute {
    assert(pluggableTab != null)

    /** Tab name. */
    @impl val name = pluggableTab.name()

    /** Tab icon, or a placeholder when the plugin gives none. */
    private[this] val icon = Option(pluggableTab.icon).getOrElse(new VisorMissingIcon(16, 16))

    /** Tab label. */
    @impl val label = new VisorTabComponent(
        this,
        pluggableTab.name,
        icon
    )

    /** Tab tooltip. */
    @impl val tooltip = {
        val tipString = Option(pluggableTab.tooltip).getOrElse(pluggableTab.name)

        if (tipString.indexOf("<html>") >= 0)
            try scala.xml.XML.loadString(tipString)
            catch { case _: Exception => <html>{stringToXml(tipString)}</html> }
        else
            <html>{stringToXml(tipString)}</html>
    }

    VisorGuiModel.cindy.addListener(this, updateTabAsync())

    VisorLogger.addListener(this, onEventsChanged())

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill, grow]")
        .add(pluggableTab.createPanel(VisorPluginComponentsFactoryImpl, tabActionsButtons()))

    /**
     * Base tab preferences name.
     */
    @impl protected def prefName = "plugin." + name

    /**
     * History name of the tab.
     */
    override def historyName = Some("plugin." + name)

    /** Listener for closing a tab. */
    @impl def onClosed() {
        VisorGuiModel.cindy.removeListener(this)

        VisorLogger.removeListener(this)

        safe(name, "onClosed", pluggableTab.onClosed())
    }

    /**
     * Listener for connection.
     */
    def onConnected() {
        safe(name, "onConnected", pluggableTab.onConnected())
    }

    /**
     * Listener for disconnection.
     */
    def onDisconnected() {
        safe(name, "onDisconnected", pluggableTab.onDisconnected())
    }

    /**
     * Listener for log events.
     */
    private[this] def onEventsChanged() {
        safe(name, "onEventsChanged", pluggableTab.onEventsChanged())
    }

    /**
     * Notification on Visor Model changes.
     */
    @impl protected def updateTab() {
        safe(name, "onModelChanged()", pluggableTab.onModelChanged())
    }
}
