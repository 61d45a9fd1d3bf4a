package org.renvano.visor.gui.pref

import org.renvano.visor.gui.VisorGuiUtils._
import java.awt.Window
import java.awt.event.{ItemEvent, ItemListener}

import org.renvano.visor.gui.common.{VisorValueComboBox, VisorValueTextField, VisorDialog, VisorAction}
import org.renvano.visor.gui.model.data.VisorTelemetryTrigger
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Test telemetry script or executable dialog.
 */
private class VisorTelemetryScriptTestDialog(
    script: String,
    scriptFolder: String,
    win: Window
) extends VisorDialog(win) {
    private[this] val testAct =
        VisorAction(
            "Test",
            <html>Execute Script With Specified Arguments</html>,
            "gear_run",
            code = (_) => tryExecute()
        )

    private[this] val triggersMdl = VisorGuiModel.cindy.telemetryTriggers.values.map(new VisorTelemetryTriggerAlertNameWrapper(_)).toSeq

    private[this] val alertNameCb =
        VisorValueComboBox("Trigger Name:",
            <html>Select <b>Triger Name</b> That Will Be Passed To Scipt As <b>First Argument</b></html>,
            triggersMdl, triggersMdl.headOption)

    alertNameCb.addItemListener(new ItemListener {
        override def itemStateChanged(e: ItemEvent) {
            updateAgenda()
        }
    })

    private[this] val alertValTf =
        VisorValueTextField("Alert Value:",
            <html>Enter <b>Value</b> That Will Be Passed To Script As <b>Second Argument</b></html>,
            0, 0, "2"
        )

    private[this] val boundaryValTf =
        VisorValueTextField("Boundary Value:",
            <html>Enter <b>Value</b> That Will Be Passed To Script As <b>Third Argument</b></html>,
            0, 0, "10"
        )

    private[this] val agenda = VisorStyledLabel.agenda(triggersMdl.head.desc)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[][350,fill]", "[][][][]10[]")
        .addBanner("gear_run", "Test Script/Executable", "Select Trigger Name And Value To Test")
        .addNamed(alertNameCb)
        .addNamed(alertValTf)
        .addNamed(boundaryValTf)
        .add(agenda, "spanx")
        .addButtonsPanel("[]15[]", testAct, closeAct)

    updateAgenda()

    setDefaultAction(testAct, focused = false)
    
    setEscAction(closeAct)
    setResizable(false)

    /**
     * Updates trigger boundary value and agenda. 
     */
    private[this] def updateAgenda() {
        val trigger = alertNameCb.value
        
        boundaryValTf.setText(trigger.boundaryValue.toString)
        
        agenda.setString(xmlElementToString(
            <html><font size="-2" color="#666666">{trigger.desc}</font></html>
        ))
                
        doLayout()
    }
    
    /**
     * Tries to execute script with specified arguments.
     */
    private[this] def tryExecute() {
        try {
            VisorTelemetryTrigger.executeScript(
                true,
                script,
                scriptFolder,
                alertNameCb.value.alertName,
                alertValTf.getText(),
                boundaryValTf.getText())

            VisorMessageBox.fyi(this, "Test execution",
                <html><b>{VisorGuiUtils.shorten(script)}</b> was successfully executed.</html>)
        }
        catch {
            case e: Throwable =>
                VisorMessageBox.omg(
                    this,
                    <html>
                    <b>Script execution failed.</b><br/>
                    {e.getMessage}
                </html>,
                    suppressBtn = false
                )
        }
    }

    /**
     * Wrapper class to show alert name as combobox item.
     */
    private class VisorTelemetryTriggerAlertNameWrapper(trigger: VisorTelemetryTrigger) {
        /**
         * @return Delegates to alert name.
         */
        override def toString: String = trigger.alertName

        /**
         * @return Alert name.
         */
        def alertName: String = trigger.alertName
        
        /**
         * @return Boundary value.
         */
        def boundaryValue: Int = trigger.getValue

        /**
         * @return Trigger's HTML description.
         */
        def desc = trigger.description

        /**
         * @return Text tooltip message.
         */
        def tooltip: String = trigger.getTooltip
    }
}
