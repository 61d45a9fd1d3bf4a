package org.renvano.visor.gui.dialogs.connect

import javax.swing.JLabel

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.visor.visor

import java.awt.Window
import java.awt.event.WindowEvent
import java.util.concurrent.{Executors, TimeUnit}

/**
 * ==Overview==
 * Visor "connecting..." progress dialog.
 *
 * ==Usage==
 * This dialog should not be used directly.
 */
class VisorConnectingDialog(owner: Window, cfgPath: String) extends VisorDialog(owner, false) {
    assert(cfgPath != null)

    private[this] val cancelBtn = VisorButton(VisorAction(
        name = "Cancel",
        tooltip = <html><b>Cancel</b> Will Be Available If Connection Takes More Than 30 Seconds</html>,
        body = _ => VisorConnectDialog.fut.cancel(true)
    ))

    cancelBtn.setEnabled(false)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[grow]", "[][]10[]")
        .add(VisorStyledLabel((if (visor.isConnected) "Closing and connecting" else "Connecting") + " using: {" +
            VisorGuiUtils.escapePath(cfgPath) + ":b}"))
        .add(new JLabel(VisorImages.icon24("loader.gif")), "center")
        .add(cancelBtn, "center")

    override def windowClosing(e: WindowEvent) {}

    private[this] val pool = Executors.newSingleThreadScheduledExecutor()

    // Enables cancel button after 30 seconds.
    pool.schedule(() => {
        cancelBtn.setEnabled(true)

        cancelBtn.setToolTipText(
            <html>
                <b>Cancel</b> Connection Process<br/>
                Press This Button If Connection Takes Too Long<br/>
                Check Visor Log And Configuration File You Are Trying To Connect With
            </html>)
    }, 30, TimeUnit.SECONDS)

    pool.shutdown()

    setResizable(false)
}
