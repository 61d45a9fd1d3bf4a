/*
 * Shows a cache's configuration in a window: a banner on top, a VisorCacheConfigurationPanel for
 * the given cache name, and a close button below. openFor builds the dialog and shows it centred
 * on the owner window. The panel does its own data loading, so the dialog only handles layout,
 * sizing and closing.
 */
package org.renvano.visor.gui.tabs.data.config

import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.awt.{Window, Dimension}

/**
 * Dialog that shows cache configuration.
 */
private class VisorCacheConfigurationDialog(
    cache: String,
    win: Window
) extends VisorDialog(win) {
    // With "wrap", each added component gets its own row. The row constraints let the panel row
    // fill and grow, with a 10-pixel gap before the button row.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        add(new VisorDialogBanner("data_gear", "Cache Configuration", "Various Cache Properties"), "north").
        add(new VisorCacheConfigurationPanel(cache)).
        add(VisorButton(closeAct), "w pref!, center")

    // Both the default action and the escape action run closeAct, so either one closes the dialog.
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    // The preferred and minimum sizes are equal, so the dialog opens at 450x500 and cannot shrink
    // below that.
    setPreferredSize(new Dimension(450, 500))
    setMinimumSize(new Dimension(450, 500))
}

/**
 * Opens cache configuration dialog for provided cache name.
 */
object VisorCacheConfigurationDialog {
    /** Open dialog. */
    def openFor(cache: String, win: Window) {
        new VisorCacheConfigurationDialog(cache, win).centerShow()
    }
}
