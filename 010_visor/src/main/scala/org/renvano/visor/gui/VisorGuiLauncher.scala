/*
 * Starts the standalone GUI by opening the dashboard on the Swing event thread, then either
 * connects automatically with the saved configuration path or shows the connect dialog.
 * Auto-connect uses a two-thread pool: one task queues the progress dialog onto the event thread,
 * the other opens the connection and refreshes the model. On success or failure, the dialog is
 * hidden and disposed on the event thread before the result is logged or the error is shown.
 */
package org.renvano.visor.gui

import dialogs.connect.{VisorConnectDialog, VisorConnectingDialog}
import log.VisorLogger
import model.VisorGuiModel
import msgbox.VisorMessageBox
import pref.VisorPreferences

import VisorGuiUtils._

import scala.actors.threadpool.Executors
import java.util.concurrent.CountDownLatch

import org.renvano.visor._
import org.renvano.visor.utils.VisorRunnable._

/**
 * GUI launcher.
 */
object VisorGuiLauncher extends App {
    // Ack and initialize visor.
    visor.noop()

    eventQueue(() => {
        // Open Standalone UI.
        VisorGuiManager.openDashboard()

        val cfgPath = VisorPreferences.getConnectPath

        // Auto-connect happens only when a saved path exists and the preference is set; otherwise
        // the user picks a configuration in the connect dialog.
        if (!cfgPath.isEmpty && VisorPreferences.isAutoConnect) {
            val pool = Executors.newFixedThreadPool(2)

            val pb = new VisorConnectingDialog(VisorGuiManager.frame, cfgPath)

            val shown = new CountDownLatch(1)

            // Showing the dialog is queued back onto the event thread because Swing components
            // must be touched there.
            pool.submit(() => eventQueue(() => { shown.countDown(); pb.centerShow() }))

            pool.submit(() => {
                try {
                    // Wait until the show request runs on the event thread, so hiding is queued after it.
                    shown.await()

                    // Open Visor with the saved configuration.
                    visor.open0("-cpath=" + cfgPath, false)

                    VisorGuiModel.cindy.refreshNow()

                    eventQueue(() => {
                        // Hide progress dialog.
                        pb.setVisible(false)
                        pb.dispose()
                    })

                    VisorLogger.fyi(
                        "Visor connected to grid with configuration: " + escapePath(cfgPath) + ". " +
                            "Click {here:u} to disconnect.",
                        acts = Map("here" -> VisorGuiManager.frame.disconnectAct),
                        htmlMsg = "Visor Connected To Grid With Configuration: <b>" + cfgPath + "</b>."
                    )
                }
                catch {
                    case e: Throwable =>
                        eventQueue(() => {
                            pb.setVisible(false)
                            pb.dispose()

                            VisorMessageBox.omg(VisorGuiManager.frame, "Visor failed to connect to: " + cfgPath, e)
                        })
                } finally {
                    // Shutdown accepts no new tasks but lets submitted ones finish, so the pool's
                    // threads end once both tasks are done, whether the connect succeeded or
                    // threw.
                    pool.shutdown()
                }
            })
        }
        else
            VisorConnectDialog.open()
    })
}
