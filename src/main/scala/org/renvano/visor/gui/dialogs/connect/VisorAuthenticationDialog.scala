package org.renvano.visor.gui.dialogs.connect

import java.awt.Window
import java.awt.event.{ActionEvent, ActionListener, ItemEvent, ItemListener}

import javax.swing.JPanel

import org.apache.ignite.plugin.security.{SecurityCredentials, SecurityCredentialsBasicProvider, SecurityCredentialsProvider}
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.dialogs.demo.VisorStartDemoDialog
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.{VisorConnectionKind, VisorInternalConnectDescriptor, VisorServerAddress}
import org.renvano.visor.gui.model.util.VisorConnectionDescription
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Supports login/password authentication for connect/disconnect from grid.
 */
class VisorAuthenticationDialog(
      parent: Window,
      desc: VisorConnectionDescription,
      basic: Boolean,
      login: String,
      customProviders: Iterable[String],
      connectWithCreds: (VisorAuthenticationDialog, (SecurityCredentialsProvider, String), Option[String]) => Unit
    ) extends VisorDialog(parent) {

    private[this] val cfgPathLb = VisorStyledLabel("")

    cfgPathLb.setToolTipTemplate(desc.tipTemplate)

    cfgPathLb.setValueAndTip(VisorGuiUtils.xmlElementToString(<html>{desc.kindTypeLbValue} <b>{desc.valueToShow}</b></html>),
        desc.valueToTooltip)

    /**
     * Cancel dialog.
     */
    override def cancel() {
        super.cancel()

        parent match {
            case _: VisorConnectDialog ⇒ // No-op

            case dlg: VisorStartDemoDialog ⇒ dlg.cancel()

            case _ ⇒ VisorGuiUtils.edtInvokeLater(() ⇒
                VisorConnectDialog.open(VisorPreferences.lastConnectionKind, () ⇒ VisorGuiManager.frame.restoreOpenedTabs()))
        }
    }

    private[this] val loginFld = new VisorValueTextField("Login:", <html>Connect <b>Login</b></html>, 20)

    private[this] val pwdFld = new VisorPasswordField("Password:", <html>Connect <b>Password</b></html>, 20)

    closeAct.setName("Cancel")
    closeAct.setTooltip(<html><b>Cancel</b> Connect</html>)

    // Enter in password field triggers connect.
    pwdFld.addActionListener(new ActionListener {
        override def actionPerformed(evt: ActionEvent) {
            connectAct.actionPerformed(evt)
        }
    })

    private[this] val providers = new VisorRadioButtonGroup

    private[this] val basicBtn = providers.radioButton("Credentials Provider", <html>Credentials Provider</html>, basic)

    private[this] val customBtn = providers.radioButton("Custom Provider", <html>Custom Provider</html>, !basic)

    private[this] val clsCb = VisorValueComboBox("Class:",
        <html>
            Security Provider <b>Full Class Name</b><br/>
            For example: org.example.ExampleSecurityProvider
        </html>, customProviders.toSeq)

    clsCb.setEnabled(false)
    clsCb.setEditable(true)

    basicBtn.addItemListener(new ItemListener {
        override def itemStateChanged(e: ItemEvent) {
            toggleControl(e.getStateChange == ItemEvent.SELECTED)
        }
    })

    /**
     * Toggle controls.
     */
    private def toggleControl(basic: Boolean) {
        loginFld.setEditable(basic)
        pwdFld.setEditable(basic)
        clsCb.setEnabled(!basic)
    }

    toggleControl(basic)

    if (basic)
        loginFld.setText(login)

    val ovrData = VisorOverlayBusyIcon(VisorMigLayoutHelper("ins 0, wrap", "[]10[450,fill,grow]",
        "[22,fill]10[]10[]10[]10[]10[]")
        .add(cfgPathLb, "span")
        .add(basicBtn, "span")
        .addNamed(loginFld, "gapleft 15", "")
        .addNamed(pwdFld, "gapleft 15", "")
        .add(customBtn, "span")
        .addNamed(clsCb, "gapleft 15", "")
        .container)

    private[this] val connectAct = VisorAction("Connect", <html><b>Connect</b> With Credentials Provider</html>,
        "navigate_check_lock", act = (_: ActionEvent) ⇒ {
        var provider: Option[(SecurityCredentialsProvider, String)] = None

        if (basicBtn.isSelected) {
            val login = loginFld.getText.trim
            val pwd = new String(pwdFld.getPassword).trim

            if (login.isEmpty) {
                VisorMessageBox.wtf(this, <html>Please <b>specify login</b>.</html>)

                loginFld.requestFocusInWindow()
            }
            else if (pwd.isEmpty) {
                VisorMessageBox.wtf(this, <html>Please <b>specify password</b>.</html>)

                pwdFld.requestFocusInWindow()
            }
            else
                provider = Some(new SecurityCredentialsBasicProvider(new SecurityCredentials(login, pwd)) -> login)
        }
        else {
            val providerClsName = clsCb.text.trim

            if (providerClsName.nonEmpty) {
                try {
                    val providerCls = Class.forName(providerClsName)

                    // Fails if provider has no no-arg constructor.
                    providerCls.getConstructor()

                    if (classOf[SecurityCredentialsProvider].isAssignableFrom(providerCls))
                        provider = Some(Class.forName(providerClsName).newInstance()
                            .asInstanceOf[SecurityCredentialsProvider] -> null)
                    else
                        VisorMessageBox.wtf(this,
                                <html>
                                    Please <b>specify</b> security <b>provider class name</b> that
                                    <b>implements GridSecurityCredentialsProvider.</b>
                                </html>)
                }
                catch {
                    case _: ClassNotFoundException ⇒
                        VisorMessageBox.wtf(this,
                                <html>
                                    Failed to construct security provider.<br/>
                                    <b>Check</b> security <b>provider class name</b> and try again.
                                </html>)

                    case _: NoSuchMethodException ⇒
                        VisorMessageBox.wtf(this,
                                <html>
                                    Failed to construct security provider.<br/>
                                    Security <b>provider does not have a no-arg default constructor</b>.
                                </html>)

                    case _: Exception ⇒
                        VisorMessageBox.wtf(this,
                                <html>
                                    Failed to construct security provider.<br/>
                                    <b>Check</b> security <b>provider class</b> and try again.
                                </html>)
                }
            }
            else
                VisorMessageBox.wtf(this, <html>Please <b>specify</b> security <b>provider class name</b>.</html>)
        }

        provider.foreach(p ⇒ {
            connectAct.setEnabled(false)
            ovrData.setBusy(true)

            VisorGuiUtils.spawn("connectWithCreds", () ⇒ {
                val login = if (basicBtn.isSelected) Some(loginFld.getText.trim) else None

                connectWithCreds(this, p, login)

                VisorGuiUtils.edtInvokeAndWait(() ⇒ {
                    ovrData.setBusy(false)
                    connectAct.setEnabled(true)

                    if (basicBtn.isSelected)
                        pwdFld.requestFocusInWindow()
                    else
                        clsCb.requestFocusInWindow()
                })
            })
        })
    })

    VisorMigLayoutHelper(this, "ins 10, fill, wrap", "[grow]", "[fill]10[]")
        .addBanner("navigate_check_lock", "Security Provider", "Select Security Provider To Connect")
        .add(ovrData.layered)
        .add(VisorMigLayoutHelper().addButton(connectAct).addButton(closeAct, "gapleft 15").container, "center, span")

    setDefaultAction(connectAct, false)
    setEscAction(closeAct)

    setResizable(false)

    // Focus the first field that needs input.
    VisorGuiUtils.edtInvokeLater(() ⇒
        if (basic) {
            if (login.isEmpty)
                loginFld.requestFocusInWindow()
            else
                pwdFld.requestFocusInWindow()
        }
        else
            clsCb.requestFocusInWindow()
    )
}

object VisorAuthenticationDialog extends Serializable {
    private[this] val basicProvider = Option(classOf[SecurityCredentialsBasicProvider].getName)

    def show(win: Window, cfgPath: String, hist: Seq[VisorInternalConnectDescriptor],
        connectWithCreds: (VisorAuthenticationDialog, (SecurityCredentialsProvider, String), Option[String]) => Unit): Boolean = {
        val lastConnected = hist.find(_.cfgPath == cfgPath)

        val basic = lastConnected.fold(true)(c ⇒ c.provider.isEmpty || c.provider == basicProvider)

        val login = lastConnected.fold("")(_.login.getOrElse(""))

        val customProviders = hist.collect {
            case c if c.provider.isDefined && c.provider != basicProvider ⇒ c.provider.get
        }

        val desc = new VisorConnectionDescription(VisorConnectionKind.INTERNAL, cfgPath, "")

        new VisorAuthenticationDialog(win, desc, basic, login, customProviders, connectWithCreds).centerShow().isOk()
    }

    def show(win: Window, addr: VisorServerAddress, hist: Seq[VisorServerAddress],
        connectWithCreds: (VisorAuthenticationDialog, (SecurityCredentialsProvider, String), Option[String]) => Unit): Boolean = {
        val lastConnected = hist.find(_ == addr)

        val basic = lastConnected.fold(true)(adr ⇒ adr.provider.isEmpty || adr.provider == basicProvider)

        val login = lastConnected.fold("")(_.login.getOrElse(""))

        val customProviders = hist.collect {
            case adr if adr.provider.isDefined && adr.provider != basicProvider ⇒ adr.provider.get
        }

        val desc = new VisorConnectionDescription(VisorConnectionKind.EXTERNAL, addr.toString, "")

        new VisorAuthenticationDialog(win, desc, basic, login, customProviders, connectWithCreds).centerShow().isOk()
    }
}
