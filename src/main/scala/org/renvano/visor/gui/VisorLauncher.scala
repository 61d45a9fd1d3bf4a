package org.renvano.visor.gui

import dialogs.connect.{VisorClientChooserPanel, VisorConnectDialog, VisorExternalConnector, VisorInternalConnector}
import org.renvano.visor.utils.VisorDebug
import pref._
import javax.swing.RepaintManager
import java.util.logging.{Level, Logger}
import log.VisorLogger
import model.VisorGuiModel
import model.data.{VisorConnectionKind, VisorServerAddress}

/**
 * Visor visual application.
 */
trait VisorLauncher extends App {
    /* Set custom repaint manager to catch Swing threading issues. */
    RepaintManager.setCurrentManager(VisorCheckThreadRepaintManager)

    val logLvl =
        try
            Level.parse(System.getProperty("GG_VISOR_CLIENT_LOG_LEVEL").trim)
        catch {
            case _: Throwable => Level.WARNING
        }

    Logger.getLogger("").getHandlers foreach (_.setLevel(logLvl))

    // Process all uncaught exception to avoid crash of application.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        override def uncaughtException(t: Thread, e: Throwable) {
            VisorDebug.printStackTrace(e)
            VisorLogger.omg("Unhandled exception caught.", e)
        }
    })

    // Initializes preferences and user history.
    VisorPreferences.init()
    VisorUserHistory.init()

    // Open dashboard.
    VisorGuiUtils.edtInvokeAndWait(VisorGuiManager.openDashboard)

    /**
     * Connect internal routine.
     *
     * @param cfgPath Configuration path.
     */
    def connectInternal(cfgPath: String) {
        VisorGuiUtils.eventQueue {
            VisorInternalConnector.connect(VisorGuiManager.frame, cfgPath, None, cfg => {
                // Update connections history.
                VisorPreferences.connectConfigHistory(cfg)

                // Restores opened tabs if any.
                VisorGuiManager.frame.restoreOpenedTabs()
            }, retries = 3)
        }
    }

    /**
     * Connect external routine.
     *
     * @param addr Endpoint
     */
    def connectExternal(addr: VisorServerAddress) {
        VisorGuiUtils.eventQueue {
            VisorExternalConnector.connect(VisorGuiManager.frame, addr, None, addr => {
                // Update connections history.
                VisorClientChooserPanel.saveHistory(addr)

                // Restores opened tabs if any.
                VisorGuiManager.frame.restoreOpenedTabs()
            })
        }
    }

    /**
     * Connects Visor to grid based on user preferences.
     */
    def restoreConnection() {
        VisorGuiUtils.eventQueue {
            val kind = VisorPreferences.lastConnectionKind
            val auto = VisorPreferences.autoConnect

            if (VisorConnectionKind.INTERNAL == kind && auto) {
                connectInternal(VisorPreferences.connectConfigHistory.head.cfgPath)
            }
            else if (VisorConnectionKind.EXTERNAL == kind && auto) {
                connectExternal(VisorPreferences.connectAddressHistory.head)
            }
            else {
                VisorConnectDialog.open(kind,
                    () => VisorGuiManager.frame.restoreOpenedTabs())

                if (!VisorGuiModel.cindy.isConnected)
                    VisorLogger.fyi(
                        "Visor is not connected to grid. Click {here:u} to connect.",
                        actions = Map("here" -> VisorGuiManager.frame.connectAct),
                        html = <span>Visor is not connected to grid.</span>
                    )
            }
        }
    }
}
