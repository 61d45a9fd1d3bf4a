package org.renvano.visor.gui.dialogs.connect

import java.awt.{Dimension, Window}
import java.util.concurrent.{Future, Executors}

import org.renvano.grid.GridException
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.utils.VisorGuiDebuggable
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.visor.visor

import javax.swing.JPanel

/**
 * ==Overview==
 * Visor 'connect' dialog that lets the user choose a configuration
 * file to connect with.
 *
 * ==Usage==
 * To open this window you can call:
 * {{{
 * VisorConnectDialog.open()
 * }}}
 */
final class VisorConnectDialog extends VisorDialog(VisorGuiManager.frame) with VisorGuiDebuggable {
    closeAct.setTooltip(<html><b>Closes</b>Connect Dialog</html>)

    private[this] val autoConnectCh = new VisorCheckBox(
        "Automatically connect to this configuration",
        "",
        VisorPreferences.isUseConfigNextTime
    )

    private[this] val conAct = VisorAction(
        name = "Connect",
        icon = "navigate_check",
        tooltip = <html><b>Connect</b> Using Selected Configuration</html>,
        initialEnabled = false,
        body = _ => doConnect()
    )

    private[this] val cfgChooser = new VisorConfigurationFileChooserPanel(conAct)

    conAct.setEnabled(false)

    // Delegates tbl double-click or enter to the connect action.
    cfgChooser.tbl.doubleClickOrEnter = () =>
        VisorConnectDialog.connect(cfgChooser.path, true, Some(autoConnectCh.isSelected))(this)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow][]10[]")
        .add(new VisorDialogBanner("plug_new", "Connect", "Choose Configuration File To Connect"), "north")
        .add(cfgChooser.ovrBusy.layered)
        .add(autoConnectCh, "wrap")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(conAct)).add(VisorButton(closeAct)).container, "w pref!, center")

    setPreferredSize(new Dimension(660, 400))

    setDefaultAction(conAct)
    setEscAction(closeAct)
    setResizable(false)

    // Initialize default configuration.
    cfgChooser.loadCfgFiles()

    /**
     * Attempts to connect Visor console using selected configuration.
     */
    def doConnect() {
        VisorConnectDialog.connect(cfgChooser.path, true, Some(autoConnectCh.isSelected))(this)
    }
}

object VisorConnectDialog {
    /** Future for starting grid. */
    var fut: Future[_] = null

    /**
     * Creates new connect dialog.
     */
    def open() {
        new VisorConnectDialog().centerShow()
    }

    /**
     * Attempts to connect Visor console using configuration specified by `cfgPath`.
     *
     * @param cfgPath Path to grid configuration file.
     * @param autoConnectNextTime Flag indicating whether Visor should try connect using selected configuration
     *      on the next Visor start or not. No-op if `None`.
     * @param closeParent Whether or not to close parent window.
     * @param parent Parent window.
     */
    def connect(cfgPath: String, closeParent: Boolean, autoConnectNextTime: Option[Boolean] = None)
        (implicit parent: Window) {
        val path = visor.configPath

        if (path == cfgPath) {
            VisorMessageBox.wtf(parent, "Visor is already connected to: " + cfgPath)

            return
        }

        val pool = Executors.newSingleThreadExecutor()

        val pb = new VisorConnectingDialog(parent, cfgPath)

        // Show progress window.
        pool.submit(() => {
            VisorGuiUtils.eventQueue { pb.centerShow() }
        })

        fut = pool.submit(() => {
            try {
                // Close previous connection if any.
                if (visor.isConnected)
                    visor.close()

                visor.open0("-cpath=" + cfgPath, false)

                VisorGuiModel.cindy.refreshNow()

                autoConnectNextTime.foreach(autoConnect => {
                    // Persist 'Auto connect' flag on successfully connect.
                    VisorPreferences.setUseConfigNextTime(autoConnect)

                    if (autoConnect)
                        VisorPreferences.setAutoConnect(true)

                    // Set latest connected configuration if auto connect is requested or off.
                    if (autoConnect || !VisorPreferences.isAutoConnect)
                        VisorPreferences.setConnectPath(cfgPath)
                })

                VisorGuiUtils.eventQueue {
                    if (closeParent) {
                        parent.setVisible(false)
                        parent.dispose()
                    }

                    pb.close()
                }

                VisorLogger.fyi(
                    "Visor connected to grid with configuration: " + VisorGuiUtils.escapePath(cfgPath) +
                    ". " + "Click {here:u} to disconnect.",
                    hyperlinks = Map("here" -> VisorGuiManager.frame.disconnectAct),
                    tip = "Visor Connected To Grid With Configuration: <b>" + cfgPath + "</b>."
                )
            }
            catch {
                case e: GridException =>
                    VisorGuiUtils.eventQueue {
                        Thread.sleep(1000)

                        pb.close()

                        if (!fut.isCancelled)
                            VisorMessageBox.omg(parent, "Visor fails to connect.", e)
                    }

                case e: Throwable =>
                    VisorGuiUtils.eventQueue {
                        Thread.sleep(1000)

                        pb.close()

                        VisorMessageBox.omg(parent, "Visor fails to connect.", e)
                    }
            }
            finally {
                pool.shutdown()
            }
        })
    }
}
