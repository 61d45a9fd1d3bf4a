package org.renvano.visor.gui.tabs.data.config

import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorButton, VisorDialog}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Cache configuration dialog for Visor GUI.
 */
private class VisorCacheConfigurationDialog(cacheName: String, nid: Option[UUID], win: Window)
    extends VisorDialog(win) {
    assert(cacheName != null)
    assert(nid != null)

    closeAct.setTooltip(<html><b>Closes</b> Cache Configuration Dialog</html>)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        addBanner("data_information", "Cache Configuration", "Various Properties For Cache: {" + cacheName + ":b}").
        add(new VisorCacheConfigurationPanel(cacheName, nid)).
        add(VisorButton(closeAct), "w pref!, center")

    setDefaultAction(closeAct)

    setEscAction(closeAct)

    notResizable(width = 500, height = 500)
}

/**
 * Cache configuration dialog companion object.
 */
object VisorCacheConfigurationDialog {
    /**
     * Creates new dialog and shows it centered.
     *
     * @param cacheName Cache name.
     * @param nid node ID.
     * @param win parent window.
     */
    def openFor(cacheName: String, nid: Option[UUID], win: Window) {
        new VisorCacheConfigurationDialog(cacheName, nid, win).centerShow()
    }
}
