package org.renvano.visor.gui.dialogs.connect

import org.apache.ignite.internal.util.IgniteUtils.resolveIgnitePath

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorCheckBox, VisorDialog, VisorFileChooserDialog, VisorPasswordField, VisorValueTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorSslParameters
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences

import java.awt.Window
import java.io.File

import javax.swing.{JFileChooser, JTextField}

import scala.xml.Elem

/**
 * SSL configuration dialog.
 */
class VisorSslDialog(private[this] val parent: Window) extends VisorDialog(parent) {
    /** Connection SSL preferences. */
    private[this] val ssl = VisorPreferences.connectionSslParameters

    /** List Of Comma-separated SSL Protocols. */
    private[this] val protocolFld = VisorValueTextField("Protocol:", <html>List Of Comma-separated SSL Protocols</html>, 20, 0, ssl.protocol)

    /** SSL algorithm. */
    private[this] val algorithmFld = VisorValueTextField("Algorithm:", <html>SSL Algorithm</html>, 20, 0, ssl.algorithm)

    /** Comma-separated list of cipher suites. */
    private[this] val cipherSuitesFld = VisorValueTextField("Enabled Cipher Suites:",
        <html>Optional List Of Comma-separated Cipher Suites</html>, text = ssl.cipherSuites)

    /** Key store type. */
    private[this] val storeTypeFld = VisorValueTextField("Store type:", <html>Store Type</html>, 20, 0, ssl.storeType)

    /** Key store file path. */
    private[this] val keyStoreFilePathFld = VisorValueTextField("Key Store File:", <html>Path To Key Store</html>, text = ssl.keyStoreFilePath)

    /** Key store password. */
    private[this] val keyStorePwdFld = VisorPasswordField("Key Store Password:", <html><b>Password</b> To Access Key Stotage</html>)

    /** Trust store file path. */
    private[this] val trustStoreFilePathFld = VisorValueTextField("Trust Store File:", <html>Path To Trust Store</html>, text = ssl.trustStoreFilePath)

    /** Trust store password. */
    private[this] val trustStorePwdFld = VisorPasswordField("Trust Store Password:", <html><b>Password</b> To Access Trust Storage</html>)

    /** Trust all certificates flag. */
    private[this] val trustStoreDisabledCh = new VisorCheckBox(
        VisorAction("Disable Trust Store", <html>Disable Certificate Validation On The Client Side
                (e.g. when connecting to a server with self-signed certificate)
            </html>) { _ =>
            updateTrustStoreEnabledState()
        })

    trustStoreDisabledCh.setSelected(ssl.trustStoreDisabled)

    /** Browse key store action. */
    private[this] val keyBrowseStoreAct = VisorAction(tip = <html><b>Choose</b> Key Store File</html>, icon = "folder_view") { _ =>
        val fc = new VisorFileChooserDialog("Choose Key Store File", JFileChooser.FILES_ONLY,
            storeFolder(keyStoreFilePathFld.getText), None, Some("lock"))

        if (fc.showDialog(VisorSslDialog.this, "Choose") == JFileChooser.APPROVE_OPTION)
            keyStoreFilePathFld.setText(fc.getSelectedFile.getAbsolutePath)
    }

    /** Browse trust store action. */
    private[this] val trustStoreBrowseAct = VisorAction(tip = <html><b>Choose</b> Trust Store File</html>, icon = "folder_view") { _ =>
        val fc = new VisorFileChooserDialog("Choose Trust Store File", JFileChooser.FILES_ONLY,
            storeFolder(trustStoreFilePathFld.getText), None, Some("lock"))

        if (fc.showDialog(VisorSslDialog.this, "Choose") == JFileChooser.APPROVE_OPTION)
            trustStoreFilePathFld.setText(fc.getSelectedFile.getAbsolutePath)
    }

    /** Enable or disable trust store controls. */
    private[this] def updateTrustStoreEnabledState() {
        val trustStoreEnabled = !trustStoreDisabledCh.isSelected

        trustStoreBrowseAct.setEnabled(trustStoreEnabled)
        trustStoreFilePathFld.setEditable(trustStoreEnabled)
        trustStorePwdFld.setEditable(trustStoreEnabled)
    }

    /** Connect action. */
    private[this] val connectAct = VisorAction("Connect", <html><b>Connect</b> To Grid Via SSL With Specified Parameters</html>, "navigate_check") { _ =>
        doConnect()
    }

    /**
     * @param path Store file path.
     * @return Folder of the resolved store file or default config folder.
     */
    private[this] def storeFolder(path: String): Option[File] = {
        Option(resolveIgnitePath(path)) match {
            case Some(f) => Some(f.getParentFile)

            case None => ggHome(Some("config"))
        }
    }

    /**
     * @param check If `true` do check.
     * @param fld Field to check.
     * @param msg Message in case of check failure.
     * @return Check result.
     */
    private[this] def checkInput(check: Boolean, fld: JTextField, msg: Elem): Boolean = {
        if (check && fld.getText.trim.isEmpty) {
            VisorMessageBox.wtf(VisorSslDialog.this, msg)

            fld.requestFocusInWindow()

            false
        }
        else
            true
    }

    /**
     * @param check If `true` do check.
     * @param fld Field to check.
     * @param msg Message in case of check failure.
     * @return Check result.
     */
    private[this] def checkInputFile(check: Boolean, fld: JTextField, msg: Elem): Boolean = {
        if (check && resolveIgnitePath(fld.getText.trim) == null) {
            VisorMessageBox.wtf(VisorSslDialog.this, msg)

            fld.requestFocusInWindow()

            false
        }
        else
            true
    }

    /**
     * Check SSL parameters and connect to grid.
     */
    private[this] def doConnect() {
        val trustStoreEnabled = !trustStoreDisabledCh.isSelected

        if (checkInput(true, protocolFld, <html>Please <b>specify protocol name!</b></html>) &&
            checkInput(true, algorithmFld, <html>Please <b>specify algorithm name!</b></html>) &&
            checkInput(true, storeTypeFld, <html>Please <b>specify store type!</b></html>) &&
            checkInput(true, keyStoreFilePathFld, <html>Please <b>specify key store!</b></html>) &&
            checkInputFile(true, keyStoreFilePathFld, <html><b>Key store file</b> is not found!</html>) &&
            checkInput(true, keyStorePwdFld, <html>Please <b>specify password for key store!</b></html>) &&
            checkInput(trustStoreEnabled, trustStoreFilePathFld, <html>Please <b>specify trust store!</b></html>) &&
            checkInputFile(trustStoreEnabled, trustStoreFilePathFld, <html><b>Trust store file</b> is not found!</html>) &&
            checkInput(trustStoreEnabled, trustStorePwdFld, <html>Please <b>specify password for trust store!</b></html>)) {
            VisorPreferences.connectionSslParameters(
                protocolFld.getText,
                algorithmFld.getText,
                storeTypeFld.getText,
                keyStoreFilePathFld.getText,
                trustStoreFilePathFld.getText,
                trustStoreDisabledCh.isSelected,
                cipherSuitesFld.getText)

            ok()
        }
    }

    /**
     * @param p String with comma-separated list of params.
     * @return Trimmed non-empty params.
     */
    private[this] def sslParam(p: String) = p.split(',').map(_.trim).filterNot(_.isEmpty)

    /**
     * @return `SSL` configuration parameters.
     */
    def sslParams() = {
        val sslProtocols = sslParam(protocolFld.getText)

        new VisorSslParameters(
            protocol = sslProtocols(0),
            algorithm = algorithmFld.getText,
            storeType = storeTypeFld.getText,
            keyStoreFilePath = keyStoreFilePathFld.getText,
            keyStorePwd = keyStorePwdFld.getPassword,
            trustStoreFilePath = trustStoreFilePathFld.getText,
            trustStorePwd = trustStorePwdFld.getPassword,
            trustStoreDisabled = trustStoreDisabledCh.isSelected,
            cipherSuites = sslParam(cipherSuitesFld.getText),
            protocols = if (sslProtocols.length > 1) sslProtocols else Array.empty[String]
        )
    }

    // Create UI.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[450, fill, grow]", "[grow]10[]").addBanner(
        "navigate_check_lock", "SSL", "Configure SSL Parameters For Connecting To Grid"
    ).add {
        VisorMigLayoutHelper("ins 0, wrap", "[][fill, grow]5[]", "")
            .addNamed(protocolFld, "spanx")
            .addNamed(algorithmFld, "spanx")
            .addNamed(cipherSuitesFld, "spanx")
            .addNamed(storeTypeFld, "spanx")
            .addNamed(keyStoreFilePathFld)
            .addButton(keyBrowseStoreAct)
            .addNamed(keyStorePwdFld, "spanx")
            .addNamed(trustStoreFilePathFld)
            .addButton(trustStoreBrowseAct)
            .addNamed(trustStorePwdFld, "spanx")
            .add(trustStoreDisabledCh, "spanx")
            .container
    }.addButtonsPanel(
        "[]15[]", connectAct, closeAct
    )

    updateTrustStoreEnabledState()

    setDefaultAction(connectAct, focused = false)
    setEscAction(closeAct)

    setResizable(false)
}
