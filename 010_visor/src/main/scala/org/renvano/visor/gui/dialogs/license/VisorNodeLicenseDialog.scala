/*
 * Shows one node's license from the shared GUI model and lets the user replace it. The constructor
 * looks the node up in cindy.licenses and turns each license field into display text, with
 * fallbacks for null or non-positive values. It lays the fields out as label and value rows on a
 * grid panel, split into groups by separators. If no license is found, it shows an error label
 * instead, disables the update action and reports the failure through VisorLogger. The update
 * action picks an XML file, finds every node whose license has the same id, asks for confirmation,
 * closes this dialog and passes those nodes and the file to VisorLicenseUpdateDialog.
 */
package org.renvano.visor.gui.dialogs.license

import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.gbh.VisorGridBagHelper
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.{VisorGuiModel, VisorLicense}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.utils.VisorGuiDebuggable
import VisorGuiUtils._
import VisorGuiModel.cindy
import VisorLogFormatter.{nodeId => n8s, htmlToolTip}
import VisorFormat.{dmy, dmyLong}
import org.renvano.grid.util.{GridUtils => U}
import java.awt.Window
import java.io.File
import java.awt.event.ActionEvent
import java.util.UUID
import javax.swing.{JFileChooser, JPanel}
import org.jetbrains.annotations._
import scala.xml.Utility

object VisorNodeLicenseDialog {
    /**
     * Opens the dialog for given node.
     *
     * @param nid Node Id to show license for.
     * @param win Parent window.
     */
    def openFor(nid: UUID, win: Window) {
        assert(nid != null)

        // The constructor builds and lays out the whole dialog, so opening it only needs
        // construction followed by a centered show.
        new VisorNodeLicenseDialog(nid, win).centerShow()
    }
}

/**
 * Node license dialog.
 *
 * @param nid Node Id to show license for.
 * @param win Parent window.
 */
final class VisorNodeLicenseDialog(nid: UUID, win: Window) extends VisorDialog(win) with VisorGuiDebuggable {
    assert(nid != null)

    closeAct.setTooltip("<html><b>Closes</b> Node License Dialog</html>")

    /**
     * The action closes over the constructor's nid, so each dialog instance only ever starts an
     * update for the license group of its own node.
     */
    private final val licUpdAct = VisorAction(
        name = "Update License",
        tip = "<html>Opens <b>License Update</b> Dialog</html>",
        icon = "id_card_new.png",
        act = (_: ActionEvent) => updateLicense(nid))

    val gbh = VisorGridBagHelper(this)

    // Creates panel depending on license existence.
    val p = new JPanel

    /**
     * Returns the text of dflt when a is null and the text of a otherwise; for example, safe(null,
     * "n/a") gives "n/a". The default must not be null because its toString is called.
     */
    private def safe(@Nullable a: AnyRef, dflt: AnyRef = "") = {
        assert(dflt != null)

        if (a == null) dflt.toString else a.toString
    }

    /**
     * The map may hold a key mapped to null, so both an empty Option and a null value take the
     * error branch below.
     */
    val licOpt = cindy.licenses.get(nid)

    if (licOpt.isEmpty || licOpt.get == null) {
        val qual = VisorGridBagHelper(p)

        qual.add(VisorStyledLabel("Given Node ID is {unknown:b}.", VisorImages.icon32("error.png")))

        licUpdAct.setEnabled(false)

        VisorLogger.omg("Failed to get license for " + n8s(nid), nid = nid)
    }
    else {
        val lic = licOpt.get

        val id = safe(lic.id, "n/a")
        val verRegexp = safe(lic.versionRegexp, "n/a")
        val userName = safe(lic.userName, "n/a")
        val userOrg = safe(lic.userOrganization, "n/a")
        val userWww = safe(lic.userWww, "n/a")
        val userEmail = safe(lic.userEmail, "n/a")
        val issueOrg = safe(lic.issueOrganization, "n/a")
        val note = safe(lic.note, "n/a")
        val issueDate = if (lic.issueDate == null) "n/a" else dmy(lic.issueDate)
        val expDate = if (lic.expireDate == null) "No restriction" else dmy(lic.expireDate)
        // A limit of zero or less reads as unlimited: maxNodes 0 shows "No restriction", while 8
        // shows "8". The time fields below follow the same rule and only add a unit suffix.
        val maxNodes = if (lic.maxNodes > 0) lic.maxNodes.toString else "No restriction"
        val maxComp = if (lic.maxComputers > 0) lic.maxComputers.toString else "No restriction"
        val maxCpus = if (lic.maxCpus > 0) lic.maxCpus.toString else "No restriction"
        val maxUpTime = if (lic.maxUpTime > 0) lic.maxUpTime + " min." else "No restriction"
        val gracePeriod = if (lic.gracePeriod > 0) lic.gracePeriod + " min." else "No grace/burst period"
        val maintainTime = if (lic.maintenanceTime > 0) lic.maintenanceTime + " months" else "No restriction"
        val disSubs = safe(lic.disabledSubsystems, "No disabled subsystems")

        val panelGbh = VisorGridBagHelper(p)

        // Null entries are rendered as separators.
        (List(
            ("License ID:", id),
            ("Version Regex:", verRegexp),
            ("Issue Date:", issueDate),
            ("Issue Organization:", issueOrg),
            ("License Note:", note),
            ("Grace/Burst Period:", gracePeriod),
            null,
            ("Licensee Name:", userName),
            ("Licensee Organization:", userOrg),
            ("Licensee URL:", userWww),
            ("Licensee E-mail:", userEmail),
            null,
            ("Max. # of Nodes:", maxNodes),
            ("Max. # of Hosts:", maxComp),
            ("Max. # of CPUs:", maxCpus),
            ("Max. Up Time:", maxUpTime),
            ("Maintenance Time:", maintainTime),
            ("Expire Date:", expDate),
            ("Disabled Subsystems:", disSubs)
        ) zipWithIndex).foreach {
            // zipWithIndex counts the null entries too, so each separator takes its own grid row.
            // The first null sits at index 6, which puts the licensee rows at grid rows 7 to 10.
            case (null, row) =>
                panelGbh.add(
                    new VisorSeparator(),
                    "xy=0:%d, gw=3, in=10:80:15:80, xa=c".format(row))

            case ((name, value), row) =>
                val lb = VisorValueLabel(2, 300, value)

                // Date cells hold the short dmy text, and their tooltips show the long form built
                // from the raw date. Comparing against the fallback text keeps dmyLong from being
                // called when the date is null.
                if (name == "Issue Date:" && value != "n/a")
                    lb.setToolTipText(htmlToolTip(name, Utility.escape(dmyLong(lic.issueDate))))
                else if (name == "Expire Date:" && value != "No restriction")
                    lb.setToolTipText(htmlToolTip(name, Utility.escape(dmyLong(lic.expireDate))))
                else
                    // Only the value is escaped before going into the HTML tooltip; the names are
                    // fixed literals from the list above.
                    lb.setToolTipText("<html><b>" + name + "</b> &#10159; " + Utility.escape(value))

                panelGbh.add(VisorStyledLabel(name), "xy=0:%d, ha=w, in=0:10:5:0".format(row))
                panelGbh.add(lb, "xy=1:%d, in=0:10:5:10".format(row))
        }
    }

    // Title.
    val b = new VisorDialogBanner("id_card.png", "License", "Node ID: {" + nid.toString.toUpperCase + ":b}")

    // The dialog grid puts the banner at row 0, the license panel at row 1 and the button strip at
    // row 2.
    gbh.add(b, "xy=0:0, ha=w")

    // Content.
    gbh.add(p, "xy=0:1, in=10:0:0:0, an=c")

    // Buttons.
    gbh.add(VisorGridBagHelper(new JPanel)
        .add(VisorButton(licUpdAct), "xy=0:0")
        .add(VisorButton(closeAct), "xy=1:0, in=0:10:0:0").container,
        "xy=0:2, ha=c, gw=2, in=5:0:10:0")

    // Both Enter and Escape trigger the close action.
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    setResizable(false)

    /**
     * Validate & update license.
     *
     * @param nid UUID corresponding node licence is needed to be updated.
     */
    def updateLicense(nid: UUID) {
        assert(nid != null)

        val fc = fileChooser("Choose License File", JFileChooser.FILES_ONLY, Some(new File(U.getRenvaNoHome)), XML_FILES_FILTER, Some("id_card"))

        if (fc.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION) {
            val selectedFile = fc.getSelectedFile

            // The file must exist and its name must end in ".xml", compared without regard to
            // case. Otherwise a message is shown and the method returns with this dialog still
            // open.
            if (!selectedFile.exists() || !selectedFile.getName.toLowerCase.endsWith(".xml")) {
                VisorMessageBox.wtf(VisorNodeLicenseDialog.this,
                    "Path <b>" + fc.getSelectedFile + "</b> is not valid.<br>" +
                        "Please choose valid XML file with a license.")

                return
            }

            // The model is read again at click time instead of reusing the constructor's lookup,
            // so the set of nodes reflects the model as it is now.
            val licenses = cindy.licenses

            val licOpt = licenses.get(nid)

            // License check.
            if (licOpt.isEmpty || licOpt.get == null) {
                VisorLogger.omg("Failed to get license for " + n8s(nid), nid = nid)

                return
            }

            val licId = licOpt.get.id

            // Collects every node whose license id equals this node's, and the chosen file is
            // applied to all of them. For example, if three nodes share the id, cnt is 3 and the
            // prompt says "all 3 nodes".
            val nids = licenses.filter((e) => e._2.id == licId).map(_._1).toSeq

            val cnt = nids.size

            // Updating license confirmation.
            if (!VisorMessageBox.ask(VisorNodeLicenseDialog.this, "Update License",
                "Are you sure you want to update an existing license to " +
                    "a newly selected one on <b>all " + cnt + " " + (if (cnt == 1) "node" else "nodes") +
                    "</b> which share current license?"))

                return

            // This dialog is closed only after the user confirms; declining returns early and
            // leaves it open.
            close()

            VisorLicenseUpdateDialog.openFor(licId, selectedFile, nids, win)
        }
    }
}
