package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.event.{ItemEvent, ItemListener}
import java.awt.Window
import java.io.{IOException, InterruptedIOException}
import java.net.{ConnectException, URI, URISyntaxException, UnknownHostException}
import java.util.concurrent.Future
import javax.swing._
import javax.swing.event.DocumentEvent

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.ipc.RemoteException
import org.renvano.grid.lang.GridFunc
import org.renvano.grid.typedef.X
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.hadoop.hadoop
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorCheckBox, VisorDialog, VisorDialogBanner,
    VisorDocumentListener, VisorOverlayBusyIcon, VisorValueSpinner, VisorValueTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.fsmanager.VisorFolderPanel
import org.renvano.visor.gui.{VisorGuiUtils => U}

private class VisorFileSystemConnectException(msg: String) extends Exception(msg)

/**
 * HDFS connect dialog.
 */
class VisorFileSystemConnectDialog(folderPnl: VisorFolderPanel, win: Window)
    extends VisorDialog(win) {
    /** HDFS host field */
    private[this] val hdfsHostTf = VisorValueTextField(
        "Host:",
        "<html><b>HDFS Host<b> To Connect</html>",
        value = VisorPreferences.getStringProperty("hdfs.dlg.last.host", "localhost")
    )

    /** HDFS user name field */
    private[this] val hdfsUserNameTf = VisorValueTextField (
        "User name:",
        "<html><b>User Name<b> For Connecting To HDFS Server</html>",
        value = VisorPreferences.getStringProperty("hdfs.dlg.last.user", "")
    )

    /** HDFS initial directory field */
    private[this] val hdfsInitialDirTf = VisorValueTextField(
        "Initial directory:",
        "<html><b>Initial Directory<b> To Open After Connect</html>",
        value = VisorPreferences.getStringProperty("hdfs.dlg.last.dir", "/")
    )

    private [this] val hdfsPortSpin = VisorValueSpinner(
        "Port:",
        "<html><b>Port Number<b> For Connecting To HDFS Server</html>",
        init = VisorPreferences.getIntProperty("hdfs.dlg.last.port", 9000),
        min = 1,
        max = 65535,
        step = 1,
        width = 5
    )

    /** HDFS default port check box field. */
    private[this] val hdfsUseDfltPortCh = new VisorCheckBox(
        "Use default port",
        "<html>Connect To HDFS Using <b>Default Port</b>: %d<html>".format(9000),
        value = false
    )

    hdfsUseDfltPortCh.addItemListener(new ItemListener {
        @impl def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                hdfsPortSpin.setValue(9000)
                hdfsPortSpin.setEnabled(false)
            }
            else
                hdfsPortSpin.setEnabled(true)
        }
    })

    /** Connect action */
    private[this] val conAct = VisorAction(name = "Connect", icon = "plug_new", act = _ => connect())

    /** HDFS input parameters validator. */
    private[this] val hdfsInputParamsValidator = new VisorDocumentListener {
        @impl override def check(e: DocumentEvent) {
            validateHdfsConnectionParams()
        }
    }

    /**
     * Validates input parameters.
     */
    private[this] def validateHdfsConnectionParams() {
        /** Separate routine to check if string is null or empty */
        def isEmpty(s: String): Boolean = GridFunc.isEmpty(s) || s.trim.isEmpty

        val canConnect = !(isEmpty(hdfsHostTf.getText) || isEmpty(hdfsUserNameTf.getText)
            || isEmpty(hdfsInitialDirTf.getText))

        conAct.setEnabledAndTip (
            canConnect,
            <html><b>Connects</b> To HDFS</html>,
            <html>
                Fields <b>Host</b>, <b>User Name</b> And <b>Initial Directory</b>
                Are <b>Required</b> To Connect To HDFS
            </html>
        )
    }

    hdfsHostTf.getDocument.addDocumentListener(hdfsInputParamsValidator)
    hdfsUserNameTf.getDocument.addDocumentListener(hdfsInputParamsValidator)
    hdfsInitialDirTf.getDocument.addDocumentListener(hdfsInputParamsValidator)

    closeAct.setTooltip("<html><b>Closes</b> Connect Dialog</html>")

    /** Tabs pane. */
    private[this] val tabsPane = new JTabbedPane()

    /** Busy overlay over connection parameters panel. */
    private[this] val busyLb: VisorOverlayBusyIcon[JPanel] = VisorOverlayBusyIcon(
        VisorMigLayoutHelper(new JPanel, "ins 5, wrap", "[][fill,300!]").
            add(hdfsHostTf.nameLabel).
            add(hdfsHostTf).
            add(hdfsUserNameTf.nameLabel).
            add(hdfsUserNameTf).
            add(hdfsInitialDirTf.nameLabel).
            add(hdfsInitialDirTf).
            add(hdfsPortSpin.nameLabel).
            add(hdfsPortSpin, "split 2, w pref!").
            add(hdfsUseDfltPortCh, "gapleft 15").
            container
    )

    // State
    private[this] var conFuture: Option[Future[_]] = None

    tabsPane.addTab("HDFS", null, busyLb.layered)

    VisorMigLayoutHelper(this, "ins 10 10 10 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        add(new VisorDialogBanner("plug_new", "Connect", "Configure Connection Parameters"), "north").
        add(tabsPane).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]10[]").
            add(VisorButton(conAct)).
            add(VisorButton(closeAct)).container, "w pref!, center"
        )

    validateHdfsConnectionParams()

    setDefaultAction(conAct)
    setEscAction(closeAct)

    setResizable(false)

    /** Hide dialog */
    override def close() {
        conFuture.foreach(_.cancel(true))

        conFuture = None

        super.close()
    }

    private def savePreferences() {
        VisorPreferences.setProperty("hdfs.dlg.last.host", hdfsHostTf.getText)
        VisorPreferences.setProperty("hdfs.dlg.last.user", hdfsUserNameTf.getText)
        VisorPreferences.setProperty("hdfs.dlg.last.dir", hdfsInitialDirTf.getText)
        VisorPreferences.setProperty("hdfs.dlg.last.port", hdfsPortSpin.asInt)
    }

    /** Shows error message if dialog is still visible. */
    private[this] def omg(errMsg: String, e: Throwable) {
        U.edtInvokeAndWait(() =>
            if (isVisible)
                VisorMessageBox.omg(VisorFileSystemConnectDialog.this, errMsg, e)
        )
    }

    /**
     * Connects Visor to HDFS.
     */
    private[this] def connect() {
        assert(SwingUtilities.isEventDispatchThread)

        var host: String = hdfsHostTf.getText
        val user: String = hdfsUserNameTf.getText
        val path: String = hdfsInitialDirTf.getText

        val port = hdfsPortSpin.asInt

        busyLb.setBusy(true)
        conAct.setEnabled(false)

        /** Connect action. */
        conFuture = Some(U.spawn {
            try {
                // Connections open before this one stay open when the dialog is closed meanwhile.
                val known = hadoop.allHdfs.toSeq

                val hdfs = hadoop.connect(new URI("hdfs", user, host, port, path, null, null),
                    new Configuration(true))

                try {
                    if (!hdfs.root.exists)
                        throw new VisorFileSystemConnectException("No such path: " + path)
                }
                catch {
                    case e: Exception =>
                        // Must release to prevent leak.
                        hadoop.disconnect(hdfs)

                        throw e
                }

                U.eventQueue {
                    if (isVisible)
                        folderPnl.setCurrentFolder(hdfs.root, navigation = true, locations = true)
                    else if (!known.contains(hdfs))
                        hadoop.disconnect(hdfs)

                    close()
                }
            }
            catch {
                case e: URISyntaxException =>
                    omg("Illegal connection parameters.", e)

                case e: VisorFileSystemConnectException =>
                    omg("Failed to connect to HDFS.<br>" + e.getMessage, e)

                case e: Exception =>
                    var wrongVer = X.hasCause(e, classOf[RemoteException])

                    if (!wrongVer && e.getMessage != null && e.getMessage.contains("Response is null"))
                        wrongVer = true

                    val ioExc = X.cause(e, classOf[IOException])

                    val connReset =
                        X.hasCause(e, classOf[ConnectException]) ||
                            X.hasCause(e, classOf[UnknownHostException]) ||
                            (ioExc != null && ioExc.getMessage != null &&
                                ioExc.getMessage.contains("Connection reset by peer"))

                    if (!X.hasCause(e, classOf[InterruptedIOException]))
                        omg (
                            if (wrongVer)
                                "<b>Failed to connect to HDFS</b>." +
                                    "<br>" +
                                    "Most likely HDFS version you are connecting to differs from local client version." +
                                    "<br>" +
                                    "Check HDFS version and start Visor with '-h1' argument if you are connecting to HDFS v1.x."
                            else if (connReset)
                                "<b>Connection to HDFS is refused</b>." +
                                    "<br>" +
                                    "Make sure HDFS instance is up and running and specified host and port is not blocked by firewall."
                            else
                                "<b>Connection to HDFS failed.</b>" +
                                    "<br>" +
                                    "Make sure that HDFS is running, not blocked by firewall and is of correct version.",
                            e
                        )
            }
            finally {
                U.eventQueue {
                    conAct.setEnabled(true)

                    busyLb.setBusy(false)

                    conFuture = None
                }
            }
        })
    }
}

/**
 * Companion object that does initialization of the dialog.
 */
object VisorFileSystemConnectDialog {
    /**
     * Opens HDFS connect dialog.
     *
     * @param folderPnl Folder panel.
     */
    def openFor(folderPnl: VisorFolderPanel) {
        assert(folderPnl != null)

        val dlg = new VisorFileSystemConnectDialog(folderPnl, SwingUtilities.windowForComponent(folderPnl))

        dlg.centerShow()

        dlg.savePreferences()
    }
}
