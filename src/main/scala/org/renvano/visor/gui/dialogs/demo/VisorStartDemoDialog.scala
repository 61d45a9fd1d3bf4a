package org.renvano.visor.gui.dialogs.demo

import org.renvano.visor.common.VisorDemoManager
import org.renvano.visor.gui.common.{VisorAction, VisorDialog, VisorOverlayBusyIcon, VisorStyledLabel, VisorValueSpinner}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorServerAddress
import org.renvano.visor.gui.VisorGuiUtils.{eventQueue, spawn}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui._

import dialogs.connect.VisorExternalConnector
import pref.VisorPreferences

/**
 * Start demo dialog.
 */
class VisorStartDemoDialog extends VisorDialog(VisorGuiManager.frame()) {
    /** @inheritdoc */
    override def cancel(): Unit = {
        super.cancel()

        if (VisorDemoManager.demoStarted())
            VisorDemoManager.stopDemo()
    }

    /**
      * Enable or disable actions.
      *
      * @param enabled `True` to enable action.
      */
    private[this] def enableActions(enabled: Boolean) {
        runDemoAct.setEnabled(enabled)
        runSecurityDemoAct.setEnabled(enabled)

        ovrIcon.setBusy(!enabled)
    }

    closeAct.setTooltip(<html><b>Closes</b> Start Demo Dialog</html>)

    private[this] val messageLbl = VisorStyledLabel(
        <html>
            Grid will be started with following options available:
            <ul>
                <li>Usual grid</li>
                <li>Grid with security (login: <b>visor</b>, password: <b>1</b>)</li>
            </ul>
            After grid stated following demo load will be executed:
            <ul>
                <li>Caches will be started: local, partitioned and replicated</li>
                <li>Caches will be populated with data for SQL queries</li>
                <li>Random put / get / remove operations will be executed on caches</li>
                <li>Demo compute task will be executed</li>
                <li>Random write / read / delete operations will be executed on IGFS</li>
            </ul>
        </html>
    )

    private[this] val nodeCntSpin =
        VisorValueSpinner("Nodes Count:", <html>Count Of Nodes To Start For Demo</html>, 3, 1, 5, 1, 5)

    /**
      * Starts visor demo.
      *
      * @param security Security enable flag.
      */
    private[this] def startVisorDemo(security: Boolean) {
        enableActions(false)

        spawn("startVisorDemo", {
            var fut: Option[java.util.concurrent.Future[_]] = None

            try {
                VisorDemoManager.startDemo(security, nodeCntSpin.asInt())

                VisorGuiUtils.edtInvokeAndWait({
                    fut = Option(VisorExternalConnector.connect(VisorStartDemoDialog.this,
                        VisorServerAddress("127.0.0.1"), None, (cfg: VisorServerAddress) => {
                            VisorPreferences.connectAddressHistory(Seq(cfg))

                            VisorDemoManager.startLoad()

                            eventQueue {
                                close()
                            }

                            VisorGuiManager.frame().restoreOpenedTabs()
                        }, timeout = 10))
                })

                fut.foreach(_.get)
            }
            catch {
                case e: Exception =>
                    VisorGuiUtils.edtInvokeAndWait({
                        if (VisorDemoManager.demoStarted())
                            VisorDemoManager.stopDemo()

                        if (!fut.exists(_.isCancelled))
                            VisorMessageBox.omg(VisorStartDemoDialog.this, "Failed to start Visor Demo", e)

                        close()
                    })
            }
        })
    }

    private[this] val runDemoAct = VisorAction("Run Demo", <html><b>Run Demo Grid And Load</b></html>) { _ =>
        startVisorDemo(false)
    }

    private[this] val runSecurityDemoAct = VisorAction("Run Security Demo", <html><b>Run Demo Grid With Security And Load</b></html>) { _ =>
        startVisorDemo(true)
    }

    private[this] val ovrIcon = VisorOverlayBusyIcon(
        VisorMigLayoutHelper()
            .add(messageLbl)
            .container
    )

    VisorMigLayoutHelper(this, "ins 10, wrap", "[right][]")
        .addBanner("gear_run", "Visor Demo", "Run Visor Demo")
        .add(ovrIcon.layered, "span, growx")
        .addNamed(nodeCntSpin)
        .addButtonsPanel("[]15[]15[]", "gaptop 10", runDemoAct, runSecurityDemoAct, closeAct)

    setDefaultAction(runDemoAct)
    setEscAction(closeAct)
    setResizable(false)
}
