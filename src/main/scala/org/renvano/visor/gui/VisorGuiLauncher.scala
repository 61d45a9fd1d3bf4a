/*
 * Starts the Visor GUI. It installs a repaint manager that checks which thread updates Swing, sets
 * the root log handlers' level from a system property, loads preferences and user history, and
 * installs a handler for uncaught exceptions. Then, on the event queue, it opens the dashboard and
 * uses the last saved connection kind either to auto-connect or to open the connect dialog.
 */
package org.renvano.visor.gui

import javax.swing.RepaintManager
import java.util.logging.Logger
import java.util.logging.Level._
import org.renvano.visor.gui.log.VisorLogger.omg
import org.renvano.visor.utils.VisorDebug.printStackTrace
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.VisorGuiUtils.eventQueue
import org.renvano.visor.gui.pref.VisorUserHistory
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.data.VisorConnectionKind._
import org.renvano.visor.gui.dialogs.connect.VisorConnectDialog
import org.renvano.visor.gui.pref.VisorPreferences

object VisorGuiLauncher extends App {
    // Installed first so that every later Swing update, including building the dashboard, is
    // checked for calls made off the event dispatch thread.
    RepaintManager.setCurrentManager(VisorCheckThreadRepaintManager)

    // Read log level from system property.
    val logLvlProp = System.getProperty("RENVANO_VISOR_CLIENT_LOG_LEVEL")

    var logLvl = WARNING

    if (logLvlProp != null && !logLvlProp.trim.isEmpty) {
        try {
            // Level.parse accepts a level name such as "FINE" or an integer value. Anything else
            // throws IllegalArgumentException, and the level stays WARNING.
            logLvl = parse(logLvlProp.trim)
        }
        catch {
            case _: IllegalArgumentException => // Keep default level.
        }
    }

    // Only the root handlers get the level, so it filters what they publish and leaves the
    // loggers' own levels unchanged.
    Logger.getLogger("").getHandlers.foreach(_.setLevel(logLvl))

    // Both stores must be loaded before the event-queue block reads connection preferences.
    VisorPreferences.init()
    VisorUserHistory.init()

    /**
     * Set exception handler.
     */
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        def uncaughtException(t: Thread, e: Throwable) {
            printStackTrace(e)
            omg("Unhandled exception caught.", e)
        }
    })

    eventQueue {
        // Create frame.
        VisorGuiManager.openDashboard()

        var kind = VisorPreferences.getLastConnectionKind

        // Internal auto-connect also needs a non-empty config path. Without one, control falls
        // through to the dialog branch.
        if (INTERNAL == kind
            && VisorPreferences.isAutoConnect
            && VisorPreferences.getConnectConfigPath.nonEmpty)
            VisorConnectDialog.connectInternal(
                parent = VisorGuiManager.frame,
                closeParent = false,
                cfgPath = VisorPreferences.getConnectConfigPath,
                afterConnect = () => VisorGuiManager.frame.restoreOpenedTabs()
            )
        else if (EXTERNAL == kind && VisorPreferences.isAutoConnect)
            VisorConnectDialog.connectExternal(
                parent = VisorGuiManager.frame,
                closeParent = false,
                addr = VisorPreferences.getConnectAddress,
                afterConnect = () => VisorGuiManager.frame.restoreOpenedTabs()
            )
        else {
            VisorConnectDialog.open(kind, () => VisorGuiManager.frame.restoreOpenedTabs())

            // Checked after open returns; if the model is still not connected, a notice links to
            // the frame's connect action.
            if (!cindy.isConnected)
                VisorLogger.fyi(
                    "Visor is not connected to grid. Click {here:u} to connect.",
                    links = Map("here" -> VisorGuiManager.frame.connectAct),
                    shortMsg = "Visor is not connected to grid."
                )
        }
    }
}
