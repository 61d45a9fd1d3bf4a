package org.renvano.visor.gui.dialogs.connect

import java.awt.Window
import java.awt.event.WindowEvent
import java.util.concurrent.{Executors, Future, TimeUnit}
import javax.swing.{JPanel, JTabbedPane}
import javax.swing.event.{ChangeEvent, ChangeListener}

import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorCheckBox, VisorDialog, VisorDialogBanner,
    VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.VisorGuiModelDriver
import org.renvano.visor.gui.model.data.VisorConnectionKind._
import org.renvano.visor.gui.model.data.VisorServerAddress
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
 * @param kind Connection kind to show first.
 * @param afterConnect Function to call on connection.
 */
final class VisorConnectDialog(kind: VisorConnectionKind, afterConnect: () => Unit)
    extends VisorDialog(VisorGuiManager.frame) with VisorGuiDebuggable {
    closeAct.setTooltip(xmlElementToString(
        <html><b>Closes</b>Connect Dialog</html>
    ))

    /** */
    private[this] val autoConnectCh = VisorCheckBox(
        "Automatically connect to this grid next time",
        tip = "",
        selected = isAutoConnect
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

    /** In-process connection: configuration file chooser. */
    private[this] val cfgChooser = new VisorConfigurationFileChooserPanel(
        conAct,
        <span><b>Connect</b> Using Selected Configuration</span>,
        <span>Valid <b>Configuration File Path</b> Is <b>Required</b> To Connect To Grid</span>,
        <span><b>Last Connect</b> With This Configuration</span>,
        getConnectConfigPath) {
        def refreshData(selectPath: Option[String]) {
            loadCfgFiles(getConnectConfigHistory, selectPath)
        }
    }

    /** Client connection: address and port chooser. */
    private[this] val addrChooser = new VisorClientChooserPanel(conAct, getConnectAddress)

    private[this] val kindTabs = new JTabbedPane()

    kindTabs.addTab("Internal", cfgChooser.panelOverlay.layered)
    kindTabs.addTab("External", addrChooser)

    kindTabs.addChangeListener(new ChangeListener {
        def stateChanged(e: ChangeEvent) {
            validateInput()
        }
    })

    kindTabs.setSelectedIndex(if (kind == EXTERNAL) 1 else 0)

    val ml = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow][]10[]")
         // North.
        .add(new VisorDialogBanner("plug_new", "Connect", "Choose Configuration File Or Node Address To Connect"), "north")
        // Center.
        .add(kindTabs)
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

    notResizable(830, 450)

    /**
     * Validates input of chosen connection kind.
     */
    private[this] def validateInput() {
        if (kindTabs.getSelectedIndex == 0)
            cfgChooser.validateInput()
        else
            addrChooser.validateInput()
    }

    /**
      * Connects to grid.
      */
    def doConnect() {
        setAutoConnect(autoConnectCh.isSelected)

        if (kindTabs.getSelectedIndex == 0) {
            val cfgPath = cfgChooser.path

            VisorConnectDialog.connectInternal(this, true, cfgPath, () => {
                cfgChooser.saveHistory(getConnectConfigHistory, setConnectConfigHistory, cfgPath)

                afterConnect()
            })
        }
        else {
            val addr = addrChooser.restAddress

            VisorConnectDialog.connectExternal(this, true, addr, () => {
                addrChooser.saveHistory(Some(addr))

                afterConnect()
            })
        }
    }

    cfgChooser.refreshData()

    validateInput()
}

/**
 * Connect dialog.
 */
object VisorConnectDialog {
    @volatile var fut: Future[_] = null

    /**
      * Opens connection dialog.
      *
      * @param kind Connection kind to show first.
      * @param afterConnect Function to call on connection.
      */
    def open(kind: VisorConnectionKind, afterConnect: () => Unit = () => {}) {
        new VisorConnectDialog(kind, afterConnect).centerShow()
    }

    /**
      * Connects GUI in-process: starts a node from given configuration in this JVM.
      *
      * @param parent Parent window.
      * @param closeParent Whether to close parent or not.
      * @param cfgPath Config path.
      * @param afterConnect Function to call after connect.
      */
    def connectInternal(parent: Window, closeParent: Boolean, cfgPath: String, afterConnect: () => Unit = () => {}) {
        connect(parent, closeParent, INTERNAL, cfgPath, "configuration", afterConnect, () => VisorInProcModelDriver(cfgPath))
    }

    /**
      * Connects GUI as a client to the node listening on given address.
      *
      * @param parent Parent window.
      * @param closeParent Whether to close parent or not.
      * @param addr Node address.
      * @param afterConnect Function to call after connect.
      */
    def connectExternal(parent: Window, closeParent: Boolean, addr: VisorServerAddress,
        afterConnect: () => Unit = () => {}) {
        connect(parent, closeParent, EXTERNAL, addr.toString, "address", afterConnect, () => VisorClientModelDriver(addr))
    }

    /**
      * Connects GUI with driver made by given function.
      *
      * @param parent Parent window.
      * @param closeParent Whether to close parent or not.
      * @param kind Connection kind.
      * @param target Configuration path or address to connect to.
      * @param targetName What target is: configuration or address.
      * @param afterConnect Function to call after connect.
      * @param driver Makes model driver connected to grid.
      */
    private def connect(
        parent: Window,
        closeParent: Boolean,
        kind: VisorConnectionKind,
        target: String,
        targetName: String,
        afterConnect: () => Unit,
        driver: () => VisorGuiModelDriver) {
        // Check if not connect to the same grid.
        if (cindy.isConnected && cindy.connectionKind == kind && cindy.connectedTo == target) {
            VisorMessageBox.wtf(parent, "Visor is already connected to: " + target)

            return
        }

        val pool = Executors.newSingleThreadExecutor()

        val pb = new VisorConnectingDialog(parent, target)

        pool.submit(() => {
            eventQueue(pb.centerShow())
        })

        fut = pool.submit(() => {
            try {
                if (cindy.isConnected)
                    cindy.disconnect()

                cindy.connect(driver())

                setLastConnectionKind(kind)

                VisorGuiUtils.eventQueue {
                    if (closeParent) {
                        parent.setVisible(false)
                        parent.dispose()
                    }

                    pb.close()

                    afterConnect()
                }

                VisorLogger.fyi(
                    "Visor connected to grid with " + targetName + ": {" +
                        escapeShortenPath(target, 60) + ":b}. " +
                        "Click {here:u} to disconnect.",
                    links = Map("here" -> VisorGuiManager.frame.disconnectAct),
                    html = "Visor Connected To Grid With " + targetName.capitalize + ": <b>" +
                        VisorGuiUtils.shorten(target, 150) + "</b>."
                )
            }
            catch {
                case e: Throwable =>
                    perceptualDelay()

                    eventQueue {
                        pb.close()

                        if (!fut.isCancelled) {
                            VisorLogger.omg("Visor failed to connect." +
                                " Click {here:u} to try again.",
                                e, links = Map("here" -> VisorGuiManager.frame.connectAct),
                                popup = "Visor failed to connect."
                            )

                            VisorMessageBox.omg(parent, "Visor failed to connect.", e, false)
                        }
                    }
            }
            finally {
                pool.shutdown()
            }
        })
    }
}

/**
 * Visor connecting dialog.
 *
 * @param owner Owner window.
 * @param target Configuration path or address.
 */
class VisorConnectingDialog(owner: Window, target: String) extends VisorDialog(owner, false) {
    assert(target != null)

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
            (if (cindy.isConnected) "Closing and connecting" else "Connecting") +
                " using: {" + escapeShortenPath(target) + ":b}"
        ))
        .add(VisorStyledLabel(VisorImages.icon24("loader.gif")), "center")
        .add(cancelBtn, "center")

    private[this] val pool = Executors.newSingleThreadScheduledExecutor()

    pool.schedule(() => {
        eventQueue {
            if (isVisible) {
                cancelBtn.setEnabled(true)
                cancelBtn.setToolTipText(xmlElementToString(
                    <html>
                        <b>Cancel</b> Connection Process<br/>
                        Press This Button If Connection Takes Too Long<br/>
                        Check Visor Log And Configuration File You Are Trying To Connect With
                    </html>
                ))
            }
        }
    }, 30, TimeUnit.SECONDS)

    pool.shutdown()

    setResizable(false)

    override def windowClosing(e: WindowEvent) {}
}
