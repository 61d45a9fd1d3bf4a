package org.renvano.visor.gui.dialogs.license

import java.awt.Window
import java.awt.event.ActionEvent
import java.io.File
import java.util.UUID

import javax.swing.{JFileChooser, JPanel}

import org.renvano.grid.util.GridUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel, VisorValueLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorLicense
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._

import org.jetbrains.annotations._

import scala.xml.Utility.escape

/**
 * Visor node license dialog.
 */
private final class VisorNodeLicenseDialog(nid: UUID, win: Window) extends VisorDialog(win) {
    assert(nid != null)

    closeAct.setTooltip("<html><b>Closes</b> Node License Dialog</html>")

    private[this] val licUpdAct = VisorAction(
        "Update License",
        "<html>Opens <b>License Update</b> Dialog</html>",
        "id_card_new", body = {
        a: ActionEvent => updateLicense(nid)
    })

    private[this] val mlh = VisorMigLayoutHelper(this, "ins 10, wrap, gap 0", "[]10[fill,400]")

    mlh.add(new VisorDialogBanner(
        "id_card",
        "License",
        "Node ID: {" + nid.toString.toUpperCase + ":b}"
    ), "north")

    // Node license.
    private[this] val licOpt = VisorGuiModel.cindy.licenses.get(nid)

    private[this] def safe(@Nullable a: Any, dflt: Any = "") = {
        assert(dflt != null)

        if (a == null) dflt.toString else a.toString
    }

    /**
     * Lets user choose a license file and opens license update dialog
     * for all nodes sharing the license of the given node.
     *
     * @param nid Node ID.
     */
    def updateLicense(nid: UUID) {
        assert(nid != null)

        val fc = fileChooser(
            "Choose License File",
            JFileChooser.FILES_ONLY,
            Some(new File(getRenvaNoHome)),
            XML_FILES_FILTER,
            Some("id_card")
        )

        if (fc.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION) {
            val selectedFile = fc.getSelectedFile

            if (!selectedFile.exists() || !selectedFile.getName.toLowerCase.endsWith(".xml")) {
                VisorMessageBox.wtf(
                    this,
                    <span><b>Path {fc.getSelectedFile} is not valid.</b><br/>
                    Please choose valid XML file with a license.</span>
                )

                return
            }

            val licenses = VisorGuiModel.cindy.licenses

            val licOpt = licenses.get(nid)

            if (licOpt.isEmpty || licOpt.get == null) {
                VisorLogger.omg("Failed to get license for " + nodeId(nid), evtNodeId = nid)

                return
            }

            val licId = licOpt.get.id

            // Update all nodes with the same license ID if response is yes.
            val nids = licenses.filter(lic => lic._2.id == licId).map(lic => lic._1).toSeq

            val cnt = nids.size

            if (VisorMessageBox.ask(
                this,
                "Update License",
                "Are you sure you want to update an existing license to a newly selected one" +
                    plural(cnt, "?", " on <b>all " + cnt + " nodes</b> which share current license?"))) {
                close()

                VisorLicenseUpdateDialog.openFor(licId, selectedFile, nids, win)
            }
        }
    }

    if (licOpt.isDefined && licOpt.get != null) {
        val lic = licOpt.get

        // Add license related items into the panel.
        def addLicItem(name: String, value: String, gapTop: Boolean = true, license: VisorLicense) {
            val tip =
                if (name == "Issue Date:" && value != "n/a")
                    htmlToolTip(name, escape(VisorFormat.dmyLong(license.issueDate)))
                else if (name == "Expire Date:" && value != "No restriction")
                    htmlToolTip(name, escape(VisorFormat.dmyLong(license.expireDate)))
                else
                    "<html><b>" + name + "</b> &#10159; " + escape(value) + "</html>"

            val lb = VisorValueLabel(name, tip, 2, value)

            mlh.add(lb.nameLabel, if (gapTop) "gaptop 5" else "")
            mlh.add(lb, (if (gapTop) "gaptop 5," else "") + "wmax 400")
        }

        val id = safe(lic.id, "n/a")
        val verRegexp = safe(lic.versionRegexp, "n/a")
        val userName = safe(lic.userName, "n/a")
        val userOrg = safe(lic.userOrganization, "n/a")
        val userWww = safe(lic.userWww, "n/a")
        val userEmail = safe(lic.userEmail, "n/a")
        val note = safe(lic.note, "n/a")

        val issueDate = if (lic.issueDate == null) "n/a" else VisorFormat.dmy(lic.issueDate)
        val expDate = if (lic.expireDate == null) "No restriction" else VisorFormat.dmy(lic.expireDate)

        val maxNodes = if (lic.maxNodes > 0) lic.maxNodes.toString else "No restriction"
        val maxComp = if (lic.maxComputers > 0) lic.maxComputers.toString else "No restriction"
        val maxCpus = if (lic.maxCpus > 0) lic.maxCpus.toString else "No restriction"
        val maxUpTime = if (lic.maxUpTime > 0) lic.maxUpTime + " min." else "No restriction"
        val gracePeriod = if (lic.gracePeriod > 0) lic.gracePeriod + " min." else "No grace/burst period"
        val maintainTime = if (lic.maintenanceTime > 0) lic.maintenanceTime.toString + " months" else "No restriction"
        val disSubs = safe(lic.disabledSubsystems, "No disabled subsystems")

        addLicItem("License ID:", id, gapTop = false, lic)
        addLicItem("Version Regex:", verRegexp, license = lic)
        addLicItem("Issue Date:", issueDate, license = lic)
        addLicItem("License Note:", note, license = lic)
        addLicItem("Grace/Burst Period:", gracePeriod, license = lic)

        mlh.addSeparator()

        addLicItem("Licensee Name:", userName, gapTop = false, lic)
        addLicItem("Licensee Organization:", userOrg, license = lic)
        addLicItem("Licensee URL:", userWww, license = lic)
        addLicItem("Licensee E-mail:", userEmail, license = lic)

        mlh.addSeparator()

        addLicItem("Max. # of Nodes:", maxNodes, gapTop = false, lic)
        addLicItem("Max. # of Hosts:", maxComp, license = lic)
        addLicItem("Max. # of CPUs:", maxCpus, license = lic)
        addLicItem("Max. Up Time:", maxUpTime, license = lic)
        addLicItem("Maintenance Time:", maintainTime, license = lic)
        addLicItem("Expire Date:", expDate, license = lic)
        addLicItem("Disabled Subsystems:", disSubs, license = lic)
    }
    else {
        mlh.add(VisorStyledLabel("Given Node ID is {unknown:b}.", VisorImages.icon32("error")), "spanx")

        licUpdAct.setEnabled(false)

        VisorLogger.omg("Failed to get license for " + nodeId(nid), evtNodeId = nid)
    }

    mlh.add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
        add(VisorButton(licUpdAct)).
        add(VisorButton(closeAct)).container, "spanx, gaptop 10, w pref!, center")

    setDefaultAction(licUpdAct)
    setEscAction(closeAct)

    setResizable(false)
}

/**
 * Node license dialog companion object.
 */
object VisorNodeLicenseDialog {
    /**
     * Opens dialog window.
     *
     * @param nid Node ID to show license for.
     * @param win Parent window.
     */
    def openFor(nid: UUID, win: Window) {
        new VisorNodeLicenseDialog(nid, win) centerShow()
    }
}
