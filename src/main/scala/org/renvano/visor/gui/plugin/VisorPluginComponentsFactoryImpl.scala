/*
 * Builds plugin UI panels on request: each method turns the Java message list into a Scala
 * sequence and returns a new nodes or log panel implementation.
 */
package org.renvano.visor.gui.plugin

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.visor.plugin.{VisorPluginLogPanel, VisorPluginComponentsFactory}

import scala.collection.JavaConversions._

/**
 * Components factory singleton.
 */
object VisorPluginComponentsFactoryImpl extends VisorPluginComponentsFactory {
    /**
     * Returns a fresh panel on every call; nothing is cached or shared between callers.
     */
    @impl def nodesPanel(pluginName: String, title: String, ovrMsg: java.util.List[String],
        showHostBtn: Boolean) = new VisorPluginNodesPanelImpl(pluginName, title, ovrMsg.toSeq, showHostBtn)

    @impl def logPanel(pluginName: String, title: String, ovrMsg: java.util.List[String]): VisorPluginLogPanel =
        new VisorPluginLogPanelImpl(pluginName, title, ovrMsg.toSeq)
}
