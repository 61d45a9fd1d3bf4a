package org.renvano.visor.gui.dialogs.connect

import javax.swing._

import java.awt.event.{ActionEvent, WindowEvent}
import java.awt.{Dimension, Window}
import java.util.concurrent.{Executors, Future, TimeUnit}

import org.renvano.grid.GridException
import org.renvano.visor._
import org.renvano.visor.gui._
import org.renvano.visor.utils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorCheckBox, VisorDialog, VisorStyledLabel, VisorDialogBanner}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorGuiUtils.escapePath
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import VisorPreferences._

/**
 * Connection dialog.
 */
object VisorConnectDialog {
    /** Connect future. */
    var fut: Future[_] = null

    /**
     * Opens connect dialog.
     */
    def open() {
        new VisorConnectDialog().centerShow()
    }

    /**
     * Connects Visor console using given configuration path.
     *
     * @param cfgPath Configuration path.
     * @param autoConnectNextTime Whether to connect automatically next time or not.
     */
    def connect(cfgPath: String, autoConnectNextTime: Option[Boolean] = None)(implicit parent: Window) {
        // Check whether Visor already connected to given configuration.
        if (visor.configPath == cfgPath) {
            VisorMessageBox.wtf(parent, "Visor is already connected to: " + cfgPath)

            return
        }

        val pool = Executors.newSingleThreadExecutor

        val pb = new VisorConnectingDialog(parent, cfgPath)

        // Show connecting progress bar.
        pool.submit(VisorRunnable.toVisorRunnable(() => VisorGuiUtils.eventQueue(pb.centerShow())))

        fut = pool.submit(VisorRunnable.toVisorRunnable(() => {
            try {
                if (visor.isConnected)
                    visor.close()

                visor.open0("-cpath=" + cfgPath, false)

                VisorGuiModel.cindy.refreshNow()

                autoConnectNextTime.foreach(autoConnect => {
                    setUseConfigNextTime(autoConnect)

                    if (autoConnect)
                        setAutoConnect(true)

                    // Set latest connected configuration if auto connect is requested or off.
                    if (autoConnect || !isAutoConnect)
                        setConnectPath(cfgPath)
                })

                VisorGuiUtils.eventQueue {
                    parent.setVisible(false)
                    parent.dispose()

                    pb.close()
                }

                val msg = "Visor connected to grid with configuration: " +
                    escapePath(cfgPath) + ". Click {here:u} to disconnect."

                val links = Map("here" -> VisorGuiManager.frame.disconnectAct)

                val info = "Visor Connected To Grid With Configuration: <b>" + cfgPath + "</b>."

                VisorLogger.fyi(msg, links = links, html = info)
            }
            catch {
                case e: GridException =>
                    Thread.sleep(1000)

                    VisorGuiUtils.eventQueue {
                        pb.close()

                        if (!fut.isCancelled)
                            VisorMessageBox.omg(parent, "Visor fails to connect.", e)
                    }

                case e: Throwable =>
                    Thread.sleep(1000)

                    VisorGuiUtils.eventQueue {
                        pb.setVisible(false)
                        pb.dispose()

                        VisorMessageBox.omg(parent, "Visor fails to connect.", e)
                    }
            }
            finally {
                pool.shutdown()
            }
        }))
    }
}

/**
 * Connect dialog.
 */
final class VisorConnectDialog extends VisorDialog(VisorGuiManager.frame) with VisorGuiDebuggable {
    closeAct.setTooltip(<html><b>Closes</b>Connect Dialog</html>.toString)

    private[this] val autoConnectCh = new VisorCheckBox(
        "Automatically connect to this configuration",
        "", isUseConfigNextTime)

    private[this] val conAct: VisorAction = VisorAction(name = "Connect", icon = "navigate_check.png",
        tooltip = <html>
            <b>Connect</b>
            Using Selected Configuration</html>.toString,
        checkConnected = false, f = (e: ActionEvent) => doConnect())

    private[this] val cfgChooser: VisorConfigurationFileChooserPanel = new VisorConfigurationFileChooserPanel(conAct)

    conAct.setEnabled(false)

    cfgChooser.tbl.doubleClickOrEnter = () =>
        VisorConnectDialog.connect(cfgChooser.path, Some(autoConnectCh.isSelected))(this)

    VisorMigLayoutHelper(this, "ins 10 10 10 10, wrap", "[fill,grow]", "[fill,grow]10[fill,grow]").
        add(new VisorDialogBanner("plug_new.png", "Connect", "Choose Configuration File To Connect"), "north").
        add(cfgChooser.ovrBusy.layered).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]unrel[fill, grow]", "[][]").
            add(autoConnectCh, "wrap").
            add(VisorButton(conAct)).
            add(VisorButton(closeAct), "w 100!, right").container, "w 100%, center")

    setPreferredSize(new Dimension(660, 350))
    setDefaultAction(conAct)
    setEscAction(closeAct)
    setResizable(false)

    cfgChooser.loadCfgFiles()

    /**
     * Starts Visor console with given configuration path.
     */
    def doConnect() {
        VisorConnectDialog.connect(cfgChooser.path, Some(autoConnectCh.isSelected))(this)
    }

}

class VisorConnectingDialog(owner: Window, cfgPath: String) extends VisorDialog(owner, false) {
    assert(cfgPath != null)

    override def windowClosing(e: WindowEvent) {}

    val cancelBtn = VisorButton(VisorAction(name = "Cancel",
        tooltip = <html>
                <b>Cancel</b>
                Will Be Available If Connection Takes More Than 30 Seconds
            </html>.toString,
        f = (e: ActionEvent) => VisorConnectDialog.fut.cancel(true)))

    cancelBtn.setEnabled(false)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[grow]", "[][]10[]").
        add(VisorStyledLabel((
            if (visor.isConnected) "Closing and connecting" else "Connecting"
            ) + " using: {" + escapePath(cfgPath) + ":b}")).
        add(new JLabel(VisorImages.icon24("loader.gif")), "center").
        add(cancelBtn, "center")

    val pool = Executors.newSingleThreadScheduledExecutor()

    // Enable cancelling if connection takes too long.
    pool.schedule(
        VisorRunnable.toVisorRunnable(() => {
            cancelBtn.setEnabled(true)
            cancelBtn.setToolTipText(<html>
                <b>Cancel</b>
                Connection Process
                <br/>
                Press This Button If Connection Takes Too Long
                <br/>
                Check Visor Log And Configuration File You Are Trying To Connect With
            </html>.toString)
        }), 30, TimeUnit.SECONDS)

    pool.shutdown()

    setResizable(false)
}
