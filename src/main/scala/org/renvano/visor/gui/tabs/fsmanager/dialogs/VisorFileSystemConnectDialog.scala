package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.awt.event.{ItemEvent, ItemListener, ActionEvent}
import org.apache.hadoop.conf.Configuration
import java.net._
import org.renvano.grid.util.lang.GridFunc
import org.apache.hadoop.ipc.RemoteException
import java.io.{InterruptedIOException, IOException}
import java.util.concurrent.Future
import javax.swing._
import org.renvano.visor.gui.pref._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import javax.swing.event.DocumentEvent
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel
import org.renvano.grid.typedef.X
import org.renvano.visor.fs._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout._
import org.renvano.visor.fs.hadoop._

/**
 * Thrown when connection to file system fails.
 */
private class VisorFileSystemConnectException(msg: String) extends Exception(msg)

/**
 * Connect to HDFS dialog.
 */
class VisorFileSystemConnectDialog(folderPnl: VisorFsFolderPanel, win: Window) extends VisorDialog(win) {
    /** HDFS connection controls. */
    private[this] val hdfsHostTf = VisorValueTextField(
        "Host:",
        VisorGuiUtils.xmlElementToString(<html><b>HDFS Host</b> To Connect</html>),
        text = VisorPreferences.getStringProperty("hdfs.dlg.last.host", "localhost"))

    private[this] val hdfsUserNameTf = VisorValueTextField(
        "User name:",
        VisorGuiUtils.xmlElementToString(<html><b>User Name</b> For Connecting To HDFS Server</html>),
        text = VisorPreferences.getStringProperty("hdfs.dlg.last.user", System.getProperty("user.name"), allowEmptyString = false))

    private[this] val hdfsInitialDirTf = VisorValueTextField(
        "Initial directory:",
        VisorGuiUtils.xmlElementToString(<html><b>Initial Directory</b> To Open After Connect</html>),
        text = VisorPreferences.getStringProperty("hdfs.dlg.last.dir", "/"))

    private[this] val hdfsPortSpin = VisorValueSpinner(
        "Port:",
        VisorGuiUtils.xmlElementToString(<html><b>Port Number</b> For Connecting To HDFS Server</html>),
        VisorPreferences.getIntProperty("hdfs.dlg.last.port", 9000), 1, 65535, 1, 5
    )

    private[this] val hdfsUseDfltPortCh = new VisorCheckBox("Use default port",
        "<html>Connect To HDFS Using <b>Default Port</b>: %d<html>".format(9000), false)

    private[this] val conAct = VisorAction(name = "Connect", icon = "plug_new", body = (e: ActionEvent) => connect())

    /**
     * Validates HDFS connection parameters input by user.
     */
    private[this] def validateHdfsConnectionParams() {
        def isEmpty(s: String) = GridFunc.isEmpty(s) || s.trim.isEmpty

        val canConnect = !isEmpty(hdfsHostTf.getText) && !isEmpty(hdfsUserNameTf.getText) &&
            !isEmpty(hdfsInitialDirTf.getText)

        conAct.setEnabledAndTip(canConnect,
            <span><b>Connects</b> To HDFS</span>,
            <span>
                Fields <b>Host</b>, <b>User Name</b> And <b>Initial Directory</b>
                Are <b>Required</b> To Connect To HDFS
            </span>
        )
    }

    private[this] val hdfsInputParamsValidator = new VisorDocumentListener {
        def check(e: DocumentEvent) {
            validateHdfsConnectionParams()
        }
    }

    hdfsHostTf.getDocument.addDocumentListener(hdfsInputParamsValidator)
    hdfsUserNameTf.getDocument.addDocumentListener(hdfsInputParamsValidator)
    hdfsInitialDirTf.getDocument.addDocumentListener(hdfsInputParamsValidator)

    private[this] val busyLb = VisorOverlayBusyIcon(VisorMigLayoutHelper(new JPanel(), "ins 5, wrap", "[][fill,300!]")
        .add(hdfsHostTf.nameLabel)
        .add(hdfsHostTf)
        .add(hdfsUserNameTf.nameLabel)
        .add(hdfsUserNameTf)
        .add(hdfsInitialDirTf.nameLabel)
        .add(hdfsInitialDirTf)
        .add(hdfsPortSpin.nameLabel)
        .add(hdfsPortSpin, "split 2, w pref!")
        .add(hdfsUseDfltPortCh, "gapleft 15")
        .container)

    private[this] var conFuture: Option[Future[_]] = None

    hdfsUseDfltPortCh.addItemListener(new ItemListener {
        def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                hdfsPortSpin.setValue(9000)
                hdfsPortSpin.setEnabled(false)
            }
            else
                hdfsPortSpin.setEnabled(true)
        }
    })

    closeAct.setTooltip("<html><b>Closes</b> Connect Dialog</html>")

    override def close() {
        conFuture.foreach(_.cancel(true))
        conFuture = None

        super.close()
    }

    // Create layout.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .add(new VisorDialogBanner("hadoop", "Connect HDFS", "Configure Connection Parameters"), "north")
        .add(busyLb.layered)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(conAct))
            .add(VisorButton(closeAct))
            .container, "w pref!, center")

    validateHdfsConnectionParams()

    setDefaultAction(conAct)
    setEscAction(closeAct)
    setResizable(false)

    /**
     * Save dialog controls values to preferences for later initialization.
     */
    private def savePreferences() {
        VisorPreferences.setProperty("hdfs.dlg.last.host", hdfsHostTf.getText)
        VisorPreferences.setProperty("hdfs.dlg.last.user", hdfsUserNameTf.getText)
        VisorPreferences.setProperty("hdfs.dlg.last.dir", hdfsInitialDirTf.getText)
        VisorPreferences.setProperty("hdfs.dlg.last.port", hdfsPortSpin.asInt)
    }

    /**
     * Shows error message on EDT if dialog is still visible.
     */
    private[this] def omg(errMsg: String, e: Throwable) {
        VisorGuiUtils.edtInvokeAndWait {
            if (isVisible)
                VisorMessageBox.omg(this, errMsg, e)
        }
    }

    /**
     * Connects to HDFS and in case of successful connection passes connection folder to parent folder panel.
     */
    private[this] def connect() {
        assert(SwingUtilities.isEventDispatchThread)

        val host = hdfsHostTf.getText
        val user = hdfsUserNameTf.getText
        val path = hdfsInitialDirTf.getText
        val port = hdfsPortSpin.asInt

        busyLb.setBusy(true)
        conAct.setEnabled(false)

        conFuture = Some(spawn(() => {
            try {
                // Connections open before this one stay open when the dialog is closed meanwhile.
                val known = VisorHadoopFileSystem.allHdfs

                val hdfs = VisorHadoopFileSystem.connect(new URI(VisorFileProtocol.HDFS.toString, user, host, port, path, null, null),
                    new Configuration(true))

                try {
                    if (!hdfs.root.exists)
                        throw new VisorFileSystemConnectException("No such path: " + path)
                }
                catch {
                    case e: Exception =>
                        VisorHadoopFileSystem.disconnect(hdfs)

                        throw e
                }

                eventQueue {
                    if (isVisible)
                        folderPnl.setCurrentFolderCached(hdfs.root, Seq.empty)
                    else if (!known.contains(hdfs))
                        VisorHadoopFileSystem.disconnect(hdfs)

                    close()
                }
            }
            catch {
                case e: URISyntaxException =>
                    omg("Illegal connection parameters.", e)

                case e: VisorFileSystemConnectException =>
                    omg("Failed to connect to HDFS.<br>" + e.getMessage, e)

                case e: Exception =>
                    val wrongVer = X.hasCause(e, classOf[RemoteException]) ||
                        (e.getMessage != null && e.getMessage.contains("Failed on local"))

                    val ioExc = X.cause(e, classOf[IOException])

                    val connReset = X.hasCause(e, classOf[ConnectException]) || X.hasCause(e, classOf[UnknownHostException]) ||
                        (ioExc != null && ioExc.getMessage != null && ioExc.getMessage.contains("Connection reset by peer"))

                    if (!X.hasCause(e, classOf[InterruptedIOException]))
                        omg(
                            if (wrongVer)
                                "<b>Failed to connect to HDFS</b>.<br>" +
                                "Most likely HDFS version you are connecting to differs from local client version.<br>" +
                                "Check HDFS version and start Visor with '-h1' argument if you are connecting to HDFS v1.x."
                            else if (connReset)
                                "<b>Connection to HDFS is refused</b>.<br>" +
                                "Make sure HDFS instance is up and running and specified host and port is not blocked by firewall."
                            else
                                "<b>Connection to HDFS failed.</b><br>" +
                                "Make sure that HDFS is running, not blocked by firewall and is of correct version.",
                            e
                        )
            }
            finally {
                eventQueue {
                    conAct.setEnabled(true)

                    busyLb.setBusy(false)

                    conFuture = None
                }
            }
        }))
    }
}

/**
 * Connect to HDFS dialog companion.
 */
object VisorFileSystemConnectDialog {
    def openFor(folderPnl: VisorFsFolderPanel) {
        assert(folderPnl != null)

        val dlg = new VisorFileSystemConnectDialog(folderPnl, folderPnl.win)

        dlg.centerShow()
        dlg.savePreferences()
    }
}
