package org.renvano.visor.gui.dialogs.connect

import org.renvano.visor._

import java.awt.Window
import java.awt.event.WindowEvent
import java.util.Collections
import java.util.concurrent.{Executors, Future, TimeUnit}
import javax.swing.JPanel

import org.renvano.client.{GridClient, GridClientConfigurationAdapter, GridClientFactory}
import org.renvano.grid.GridException
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorCheckBox, VisorDialog, VisorDialogBanner,
    VisorStyledLabel, VisorTextField}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.impl.client.VisorClientModelDriver
import org.renvano.visor.gui.model.impl.inproc.VisorInProcModelDriver
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.utils.VisorGuiDebuggable
import org.renvano.visor.utils.VisorRunnable._

import VisorGuiUtils._
import VisorPreferences._

/**
 * Connect dialog.
 *
 * @param afterConnect Function to call on connection.
 */
final class VisorConnectDialog(afterConnect: () => Unit) extends VisorDialog(VisorGuiManager.frame)
    with VisorGuiDebuggable {
    closeAct.setTooltip(xmlElementToString(
        <html><b>Closes</b>Connect Dialog</html>
    ))

    /** */
    private[this] val autoConnectCh = VisorCheckBox(
        if (isAutoConnect) "Do not automatically connect to this configuration"
        else "Automatically connect to this configuration",
        tip = "",
        selected = isUseConfigNextTime
    )

    private[this] val conAct = VisorAction(
        name = "Connect",
        tooltip = xmlElementToString(
            <html><b>Connect</b> Using Selected Configuration</html>
        ),
        icon = "navigate_check",
        initialEnabled = false,
        body = _ => doConnect()
    )

    private[this] val cfgChooser = new VisorConfigurationFileChooserPanel(conAct)

    private[this] val restAddr = new VisorTextField()

    conAct.setEnabled(false)

    val ml = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow][]10[]")
         // North.
        .add(new VisorDialogBanner("plug_new", "Connect", "Choose Configuration File To Connect"), "north")
        // Center.
        .add(cfgChooser.ovrBusy.layered)
        .add(autoConnectCh, "wrap")

    // South.
    ml.add(
        VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(conAct))
            .add(VisorButton(closeAct))
            .container,
        "w pref!, center"
    )

    setDefaultAction(conAct, false)
    setEscAction(closeAct)

    notResizable(700, 400)

    /**
      * Connects to grid.
      */
    def doConnect() {
        VisorConnectDialog.connect(
            cfgChooser.path, if (restAddr.getText.isEmpty) None else Some(restAddr.getText), true,
            this, afterConnect, Some(autoConnectCh.isSelected)
        )
    }

    cfgChooser.loadCfgFiles()
}

/**
 * Connect dialog.
 */
object VisorConnectDialog {
    var fut: Future[_] = null

    /**
      * Opens connection dialog.
      *
      * @param afterConnect Function to call on connection.
      */
    def open(afterConnect: () => Unit = () => {}) {
        new VisorConnectDialog(afterConnect).centerShow()
    }

    /**
      * Connects GUI using given configuration.
      *
      * @param cfgPath Config path.
      * @param restAddr REST address.
      * @param closeParent Whether to close parent or not.
      * @param parent Parent window.
      * @param afterConnect Function to call after connect.
      * @param autoConnectNextTime Whether to connect with this configuration next time.
      */
    def connect(
        cfgPath: String,
        restAddr: Option[String],
        closeParent: Boolean,
        parent: Window,
        afterConnect: () => Unit = () => {},
        autoConnectNextTime: Option[Boolean] = None) {
        // Check if not connect to the same node.
        if (visor.configPath == cfgPath && restAddr.isEmpty) {
            VisorMessageBox.wtf(parent, "Visor is already connected to: " + cfgPath)

            return
        }

        val pool = Executors.newSingleThreadExecutor()

        val pb = new VisorConnectingDialog(parent, cfgPath)

        pool.submit(() => {
            eventQueue(pb.centerShow())
        })

        fut = pool.submit(() => {
            try {
                cindy.disconnect()

                restAddr match {
                    case Some(addr) => cindy.connect(new VisorClientModelDriver(client(addr)))
                    case None =>
                        visor.open0("-cpath=" + cfgPath, false)

                        cindy.connect(new VisorInProcModelDriver(visor.grid))
                }

                autoConnectNextTime.foreach(autoConnect => {
                    setUseConfigNextTime(autoConnect)

                    if (autoConnect)
                        VisorPreferences.setAutoConnect(true)

                    if (!isAutoConnect || !autoConnect)
                        setConnectPath(cfgPath)
                })

                VisorGuiUtils.eventQueue {
                    if (closeParent) {
                        parent.setVisible(false)
                        parent.dispose()
                    }

                    pb.close()

                    afterConnect()
                }

                VisorLogger.fyi(
                    "Visor connected to grid with configuration: " +
                        escapeShortenPath(cfgPath, 60) + ". " +
                        "Click {here:u} to disconnect.",
                    links = Map("here" -> VisorGuiManager.frame.disconnectAct),
                    popup = "Visor Connected To Grid With Configuration: <b>" +
                        VisorGuiUtils.shorten(cfgPath, 150) + "</b>."
                )
            }
            catch {
                case e: GridException =>
                    perceptualDelay()

                    eventQueue {
                        pb.close()

                        if (!fut.isCancelled) {
                            VisorLogger.omg("Visor failed to connect." +
                                " Click {here:u} to try again with another configuration.",
                                e, links = Map("here" -> VisorGuiManager.frame.connectAct),
                                popup = "Visor failed to connect."
                            )

                            VisorMessageBox.omg(parent, "Visor failed to connect.", e, false)
                        }
                    }

                case e: Throwable =>
                    eventQueue {
                        perceptualDelay()

                        pb.close()

                        VisorLogger.omg("Visor failed to connect." +
                            " Click {here:u} to try again with another configuration.",
                            e, links = Map("here" -> VisorGuiManager.frame.connectAct),
                            popup = "Visor failed to connect."
                        )

                        VisorMessageBox.omg(parent, "Visor failed to connect.", e, false)
                    }
            }
            finally {
                pool.shutdown()
            }
        })
    }

    /**
     * @param addr REST server address.
     * @return Client.
     */
    def client(addr: String): GridClient = {
        val cfg = new GridClientConfigurationAdapter

        cfg.setRouters(Collections.singleton(addr))

        GridClientFactory.start(cfg)
    }
}

/**
 * Visor connecting dialog.
 *
 * @param owner Owner window.
 * @param cfgPath Configuration path.
 */
class VisorConnectingDialog(owner: Window, cfgPath: String) extends VisorDialog(owner, false) {
    assert(cfgPath != null)

    /** Cancel button, enabled after 30 seconds. */
    private[this] val cancelBtn = VisorButton(VisorAction("Cancel",
        xmlElementToString(
            <html><b>Cancel</b> Will Be Available If Connection Takes More Than 30 Seconds</html>
        ),
        body = _ => VisorConnectDialog.fut.cancel(true)
    ))

    cancelBtn.setEnabled(false)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[grow]", "[][]10[]")
        .add(VisorStyledLabel(
            (if (visor.isConnected) "Closing and connecting" else "Connecting") +
                " using: {" + escapeShortenPath(cfgPath) + ":b}"
        ))
        .add(VisorStyledLabel(VisorImages.icon24("loader.gif")), "center")
        .add(cancelBtn, "center")

    private[this] val pool = Executors.newSingleThreadScheduledExecutor()

    pool.schedule(() => {
        cancelBtn.setEnabled(true)
        cancelBtn.setToolTipText(xmlElementToString(
            <html>
                <b>Cancel</b> Connection Process<br/>
                Press This Button If Connection Takes Too Long<br/>
                Check Visor Log And Configuration File You Are Trying To Connect With
            </html>
        ))
    }, 30, TimeUnit.SECONDS)

    pool.shutdown()

    setResizable(false)

    override def windowClosing(e: WindowEvent) {}
}
