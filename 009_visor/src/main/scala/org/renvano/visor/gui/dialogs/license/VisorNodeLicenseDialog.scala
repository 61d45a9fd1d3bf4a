package org.renvano.visor.gui.dialogs.license

import java.io.File
import java.util.UUID

import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui._

import java.awt.Window
import javax.swing._

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.jetbrains.annotations.Nullable

import scala.xml.Utility._

/**
 * License details dialog.
 *
 * @param nid Node ID to show license for.
 * @param win Parent window.
 */
final private class VisorNodeLicenseDialog(nid: UUID, win: Window) extends VisorDialog(win) {
    assert(nid != null)

    /**
     * Prepares string for output.
     *
     * @param a Object to output.
     * @param dflt Default value if object is `null`.
     */
    private[this] def safe(@Nullable a: Any, dflt: Any = "") = {
        assert(dflt != null)

        if (a == null) dflt.toString else a.toString
    }

    closeAct.setTooltip("<html><b>Closes</b> Node License Dialog</html>")

    private[this] val licUpdAct = VisorAction(
        name = "Update License",
        tooltip = "<html>Opens <b>License Update</b> Dialog</html>",
        icon = "id_card_new",
        body = _ ⇒ updateLicense(nid)
    )

    private[this] val mlh = VisorMigLayoutHelper(this, "ins 10, wrap, gap 0", "[]10[fill,400]")

    mlh.add(new VisorDialogBanner("id_card", "License", "Node ID: {" + nid.toString.toUpperCase + ":b}"), "north")

    private[this] val licOpt = VisorGuiModel.cindy.licenses.get(nid)

    if (!licOpt.isEmpty && licOpt.get != null) {
        val lic = licOpt.get

        /**
         * Adds license item.
         *
         * @param name Parameter display name.
         * @param value Parameter value.
         * @param gapTop If `true` then add `5px` gap to the top.
         */
        def addLicItem(name: String, value: String, gapTop: Boolean = true) {
            val lb = VisorValueLabel(
                name,
                {
                    if (name == "Issue Date:" && value != "n/a")
                        htmlToolTip(name, escape(VisorFormat.dmyLong(lic.issueDate)))
                    else if (name == "Expire Date:" && value != "No restriction")
                        htmlToolTip(name, escape(VisorFormat.dmyLong(lic.expireDate)))
                    else
                        "<html><b>" + name + "</b> " + "&#10159;" + " " + escape(value) + "</html>"
                },
                2,
                value
            )

            mlh.add(lb.nameLabel, if (gapTop) "gaptop 5" else "")
            mlh.add(lb, (if (gapTop) "gaptop 5," else "") + "wmax 400")
        }

        val id = safe(lic.id, "n/a")
        val verRegexp = safe(lic.versionRegexp, "n/a")
        val userName = safe(lic.userName, "n/a")
        val userOrg = safe(lic.userOrganization, "n/a")
        val userWww = safe(lic.userWww, "n/a")
        val userEmail = safe(lic.userEmail, "n/a")
        val issueOrg = safe(lic.issueOrganization, "n/a")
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

        addLicItem("License ID:", id, gapTop = false)
        addLicItem("Version Regex:", verRegexp)
        addLicItem("Issue Date:", issueDate)
        addLicItem("Issue Organization:", issueOrg)
        addLicItem("License Note:", note)
        addLicItem("Grace/Burst Period:", gracePeriod)

        mlh.addSeparator()

        addLicItem("Licensee Name:", userName, gapTop = false)
        addLicItem("Licensee Organization:", userOrg)
        addLicItem("Licensee URL:", userWww)
        addLicItem("Licensee E-mail:", userEmail)

        mlh.addSeparator()

        addLicItem("Max. # of Nodes:", maxNodes, gapTop = false)
        addLicItem("Max. # of Hosts:", maxComp)
        addLicItem("Max. # of CPUs:", maxCpus)
        addLicItem("Max. Up Time:", maxUpTime)
        addLicItem("Maintenance Time:", maintainTime)
        addLicItem("Expire Date:", expDate)
        addLicItem("Disabled Subsystems:", disSubs)

    }
    else {
        mlh.add(VisorStyledLabel("Given Node ID is {unknown:b}.", VisorImages.icon32("error")),
            "spanx")

        licUpdAct.setEnabled(false)

        VisorLogger.omg("Failed to get license for " + nodeId(nid), evtNodeId = nid)
    }

    mlh.add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").add(VisorButton(licUpdAct)).add(VisorButton(closeAct)).container,
        "spanx, gaptop 10, w pref!, center")

    /**
     * Opens update license dialog.
     *
     * @param nid Node ID to update license for.
     */
    def updateLicense(nid: UUID) {
        assert(nid != null)

        val fc = fileChooser(
            dlgTitle = "Choose License File",
            dlgType = JFileChooser.OPEN_DIALOG,
            dir = Some(new File(U.getRenvaNoHome)),
            filter = XML_FILES_FILTER,
            icon = Some("id_card")
        )

        if (fc.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION) {
            val selectedFile = fc.getSelectedFile

            if (selectedFile.exists() && selectedFile.getName.toLowerCase.endsWith(".xml")) {
                val licenses = VisorGuiModel.cindy.licenses
                val licOpt = licenses.get(nid)

                if (!licOpt.isEmpty && licOpt.get != null) {

                    val licId = licOpt.get.id

                    // IDs of all nodes sharing the current license.
                    val nids = licenses filter (entry => entry._2.id == licId) map (entry => entry._1) toSeq

                    val cnt = nids.size

                    if (VisorMessageBox.ask(
                        VisorNodeLicenseDialog.this,
                        "Update License",
                        "Are you sure you want to update an existing license to a newly selected one on <b>all " +
                        cnt + " " + (if (cnt == 1) "node" else "nodes") + "</b> " + "which share current license?"))
                    {
                        close()

                        VisorLicenseUpdateDialog.openFor(licId, selectedFile, nids, win)
                    }
                }
                else {
                    VisorLogger.omg("Failed to get license for " + nodeId(nid), evtNodeId = nid)
                }
            }
            else
                VisorMessageBox.wtf(
                    this,
                    <span><b>Path {fc.getSelectedFile} is not valid.</b><br/>
                    Please choose valid XML file with a license.</span>
                )
        }
    }

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    setResizable(false)
}

/**
 * Companion object.
 */
object VisorNodeLicenseDialog {
    /**
     * Opens node license dialog.
     *
     * @param nid Node ID.
     * @param win Parent window.
     */
    def openFor(nid: UUID, win: Window) {
        new VisorNodeLicenseDialog(nid, win).centerShow()
    }
}
