package org.renvano.visor.gui.dialogs.license

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox

import java.awt.Window
import java.awt.event.{ItemEvent, ItemListener}
import java.io.File
import java.util.UUID
import javax.xml.parsers.SAXParserFactory

import scala.collection.JavaConversions._
import scala.io.Source
import scala.xml.{Node, XML}

/**
 * ''Visor-license-comparing'' dialog implementation.
 *
 * @param nids Collection of node ids.
 * @param win Parent window.
 * @param licenses Collection of node ID8s and license IDs from which select.
 * @param curNID Showing node ID.
 * @param lic Parsed .xml file to license object.
 * @param licFile File path to license.
 */
final private class VisorNodeLicenseComparingDialog(
    nids: Seq[UUID],
    win: Window,
    licenses: Seq[VisorNodeLicenseIdComboItem],
    curNID: UUID,
    lic: Seq[Node],
    licFile: File
) extends VisorDialog(win) {
    closeAct.setTooltip(<html><b>Closes</b> Preview License Dialog</html>)

    private[this] val nodeSelectCb = VisorValueComboBox("Node ID8 / License ID:",
        <html>Node ID And License ID Of Showed License</html>,
        licenses,
        licenses.find(_.nid == curNID))

    nodeSelectCb.addItemListener(new ItemListener{
        override def itemStateChanged(e: ItemEvent): Unit =
            updateLicenseInfo(e.getItem.asInstanceOf[VisorNodeLicenseIdComboItem])
    })

    private[this] val licUpdAct = VisorAction("Update License",
        <html>Applies <b>New License</b> And Closes Dialog</html>,
        "id_card_new"
    ) {
        case _ => updateLicense(nids)
    }

    private[this] val curVersRegexLb = VisorValueLabel("Version Regex:",
        <html><b>Version Regex Of Node License</b> => %s</html>, 2)
    private[this] val curIssueDateLb = VisorValueLabel("Issue Date:",
        <html><b>Issue Date Of Node License</b> => %s</html>, 2)
    private[this] val curLicNoteLb = VisorValueLabel("License Note:",
        <html><b>License Note Of Node License</b> => %s</html>, 2)
    private[this] val curGracePerLb = VisorValueLabel("Grace/Burst Period:",
        <html><b>Grace/Burst Period Of Node License</b> => %s</html>, 2)
    private[this] val curLicNameLb = VisorValueLabel("Licensee Name:",
        <html><b>Licensee Name Of Node License</b> => %s</html>, 2)
    private[this] val curLicOrgLb = VisorValueLabel("Licensee Organization:",
        <html><b>Licensee Organization Of Node License</b> => %s</html>, 2)
    private[this] val curLicUrlLb = VisorValueLabel("Licensee URL:",
        <html><b>Licensee URL Of Node License</b> => %s</html>, 2)
    private[this] val curLicEmailLb = VisorValueLabel("Licensee E-mail:",
        <html><b>Licensee E-mail Of Node License</b> => %s</html>, 2)
    private[this] val curMaxNodesLb = VisorValueLabel("Max. # of Nodes:",
        <html><b>Max. # of Nodes Of Node License</b> => %s</html>, 2)
    private[this] val curMaxHostsLb = VisorValueLabel("Max. # of Hosts:",
        <html><b>Max. # of Hosts Of Node License</b> => %s</html>, 2)
    private[this] val curMaxCpusLb = VisorValueLabel("Max. # of CPUs:",
        <html><b>Max. # of CPUs Of Node License</b> => %s</html>, 2)
    private[this] val curMaxUpTimeLb = VisorValueLabel("Max. Up Time:",
        <html><b>Max. Up Time Of Node License</b> => %s</html>, 2)
    private[this] val curMaintTimeLb = VisorValueLabel("Maintenance Time:",
        <html><b>Maintenance Time Of Node License</b> => %s</html>, 2)
    private[this] val curExpDateLb = VisorValueLabel("Expire Date:",
        <html><b>Expire Date Of Node License Of Node License</b> => %s</html>, 2)
    private[this] val curFeaturesLb = VisorValueLabel("Enabled Features:",
        <html><b>Enabled Features</b> => %s</html>, 2)

    private[this] val newLicIdLb = VisorValueLabel("License ID:",
        <html><b>License ID Of New License</b> => %s</html>, 2)
    private[this] val newVersRegexLb = VisorValueLabel("Version Regex:",
        <html><b>Version Regex Of New License</b> => %s</html>, 2)
    private[this] val newIssueDateLb = VisorValueLabel("Issue Date:",
        <html><b>Issue Date Of New License</b> => %s</html>, 2)
    private[this] val newLicNoteLb = VisorValueLabel("License Note:",
        <html><b>License Note Of New License</b> => %s</html>, 2)
    private[this] val newGracePerLb = VisorValueLabel("Grace/Burst Period:",
        <html><b>Grace/Burst Period Of New License</b> => %s</html>, 2)
    private[this] val newLicNameLb = VisorValueLabel("Licensee Name:",
        <html><b>Licensee Name Of New License</b> => %s</html>, 2)
    private[this] val newLicOrgLb = VisorValueLabel("Licensee Organization:",
        <html><b>Licensee Organization Of New License</b> => %s</html>, 2)
    private[this] val newLicUrlLb = VisorValueLabel("Licensee URL:",
        <html><b>Licensee URL Of New License</b> => %s</html>, 2)
    private[this] val newLicEmailLb = VisorValueLabel("Licensee E-mail:",
        <html><b>Licensee E-mail Of New License</b> => %s</html>, 2)
    private[this] val newMaxNodesLb = VisorValueLabel("Max. # of Nodes:",
        <html><b>Max. # of Nodes Of New License</b> => %s</html>, 2)
    private[this] val newMaxHostsLb = VisorValueLabel("Max. # of Hosts:",
        <html><b>Max. # of Hosts Of New License</b> => %s</html>, 2)
    private[this] val newMaxCpusLb = VisorValueLabel("Max. # of CPUs:",
        <html><b>Max. # of CPUs Of New License</b> => %s</html>, 2)
    private[this] val newMaxUpTimeLb = VisorValueLabel("Max. Up Time:",
        <html><b>Max. Up Time Of New License</b> => %s</html>, 2)
    private[this] val newMaintTimeLb = VisorValueLabel("Maintenance Time:",
        <html><b>Maintenance Time Of New License</b> => %s</html>, 2)
    private[this] val newExpDateLb = VisorValueLabel("Expire Date:",
        <html><b>Expire Date Of New License</b> => %s</html>, 2)
    private[this] val newFeaturesLb = VisorValueLabel("Enabled Features:",
        <html><b>Enabled Features</b> => %s</html>, 2)

    // Setup layout.
    VisorMigLayoutHelper(this,
        "ins 10, wrap, gap 0",
        "[]10[fill,400]10[fill,400]",
        "[]5[]"
    )
        .addBanner("id_card_view", "Preview License", "Compare Licenses Of Selected Nodes With New License")
        .add(VisorStyledLabel("Current License:"), "skip 1")
        .add(VisorStyledLabel("New License:"))
        .addNamed(nodeSelectCb, "wmax 400")
        .add(newLicIdLb, "wmax 400")
        .addNamed(curVersRegexLb, "wmax 400")
        .add(newVersRegexLb, "wmax 400")
        .addNamed(curIssueDateLb, "wmax 400")
        .add(newIssueDateLb, "wmax 400")
        .addNamed(curLicNoteLb, "wmax 400")
        .add(newLicNoteLb, "wmax 400")
        .addNamed(curGracePerLb, "wmax 400")
        .add(newGracePerLb, "wmax 400")
        .addNamed(curLicNameLb, "wmax 400")
        .add(newLicNameLb, "wmax 400")
        .addNamed(curLicOrgLb, "wmax 400")
        .add(newLicOrgLb, "wmax 400")
        .addNamed(curLicUrlLb, "wmax 400")
        .add(newLicUrlLb, "wmax 400")
        .addNamed(curLicEmailLb, "wmax 400")
        .add(newLicEmailLb, "wmax 400")
        .addNamed(curMaxNodesLb, "wmax 400")
        .add(newMaxNodesLb, "wmax 400")
        .addNamed(curMaxHostsLb, "wmax 400")
        .add(newMaxHostsLb, "wmax 400")
        .addNamed(curMaxCpusLb, "wmax 400")
        .add(newMaxCpusLb, "wmax 400")
        .addNamed(curMaxUpTimeLb, "wmax 400")
        .add(newMaxUpTimeLb, "wmax 400")
        .addNamed(curMaintTimeLb, "wmax 400")
        .add(newMaintTimeLb, "wmax 400")
        .addNamed(curExpDateLb, "wmax 400")
        .add(newExpDateLb, "wmax 400")
        .addNamed(curFeaturesLb, "wmax 400")
        .add(newFeaturesLb, "wmax 400")
        .addButtonsPanel("[]15[]", "gaptop 10", licUpdAct, closeAct)

    private[this] val licIdText = lic collectFirst {
        case elm if elm.label == "id" => elm.text.toUpperCase
    }

    private[this] val licId = licIdText.map(UUID.fromString).orNull

    newLicIdLb.setValue(licIdText.getOrElse("n/a"))
    newVersRegexLb.setValue(lic collectFirst {
        case elm if elm.label == "version-regexp" => elm.text
    } getOrElse "n/a")

    newLicNameLb.setValue(lic collectFirst {
        case elm if elm.label == "user-name" => elm.text
    } getOrElse "n/a")
    newLicOrgLb.setValue(lic collectFirst {
        case elm if elm.label == "user-org" => elm.text
    } getOrElse "n/a")
    newLicUrlLb.setValue(lic collectFirst {
        case elm if elm.label == "user-www" => elm.text
    } getOrElse "n/a")
    newLicEmailLb.setValue(lic collectFirst {
        case elm if elm.label == "user-email" => elm.text
    } getOrElse "n/a")

    newLicNoteLb.setValue(lic collectFirst {
        case elm if elm.label == "license-note" => elm.text
    } getOrElse "n/a")
    newIssueDateLb.setValue(lic collectFirst {
        case elm if elm.label == "issue-date" => elm.text
    } getOrElse "n/a")
    newExpDateLb.setValue(lic collectFirst {
        case elm if elm.label == "expire-date" => elm.text
    } getOrElse "No restriction")
    newMaxNodesLb.setValue(lic collectFirst {
        case elm if elm.label == "max-nodes" => VisorLicenseUtils.makeCountRestriction(elm.text)
    } getOrElse "No restriction")
    newMaxHostsLb.setValue(lic collectFirst {
        case elm if elm.label == "max-computers" => VisorLicenseUtils.makeCountRestriction(elm.text)
    } getOrElse "No restriction")
    newMaxCpusLb.setValue(lic collectFirst {
        case elm if elm.label == "max-cpus" => VisorLicenseUtils.makeCountRestriction(elm.text)
    } getOrElse "No restriction")
    newMaxUpTimeLb.setValue(lic collectFirst {
        case elm if elm.label == "max-uptime" => VisorLicenseUtils.makeMinuteField(elm.text)
    } getOrElse "No restriction")
    newGracePerLb.setValue(lic collectFirst {
        case elm if elm.label == "grace-period" => VisorLicenseUtils.makeGracePeriod(elm.text)
    } getOrElse "No restriction")
    newMaintTimeLb.setValue(lic collectFirst {
        case elm if elm.label == "maintenance-time" => VisorLicenseUtils.makeMonthField(elm.text)
    } getOrElse "No restriction")
    newFeaturesLb.setValue(lic collectFirst {
        case elm if elm.label == "enabled-feature" => elm.attribute("name") getOrElse "n/a"
    } getOrElse "n/a")

    /**
     * Update license information on UI.
     *
     * @param ci License ID&Node ID8 combobox item with curently selected node and license information.
     */
    private[this] def updateLicenseInfo(ci: VisorNodeLicenseIdComboItem): Unit = {
        val lic = ci.lic

        curVersRegexLb.setValue(VisorLicenseUtils.safe(lic.getVersionRegexp, "n/a"))

        curLicNameLb.setValue(VisorLicenseUtils.safe(lic.getUserName, "n/a"))
        curLicOrgLb.setValue(VisorLicenseUtils.safe(lic.getUserOrganization, "n/a"))
        curLicUrlLb.setValue(VisorLicenseUtils.safe(lic.getUserWww, "n/a"))
        curLicEmailLb.setValue(VisorLicenseUtils.safe(lic.getUserEmail, "n/a"))

        curLicNoteLb.setValue(VisorLicenseUtils.safe(lic.getNote, "n/a"))
        curIssueDateLb.setValue(VisorLicenseUtils.makeDateRestriction(lic.getIssueDate, "n/a"))
        curExpDateLb.setValue(VisorLicenseUtils.makeDateRestriction(lic.getExpireDate, "No restriction"))
        curMaxNodesLb.setValue(VisorLicenseUtils.makeCountRestriction(lic.getMaxNodes))
        curMaxHostsLb.setValue(VisorLicenseUtils.makeCountRestriction(lic.getMaxComputers))
        curMaxCpusLb.setValue(VisorLicenseUtils.makeCountRestriction(lic.getMaxCpus))
        curMaxUpTimeLb.setValue(VisorLicenseUtils.makeMinuteField(lic.getMaxUpTime))
        curGracePerLb.setValue(VisorLicenseUtils.makeGracePeriod(lic.getGracePeriod))
        curMaintTimeLb.setValue(VisorLicenseUtils.makeMonthField(lic.getMaintenanceTime))

        val enabledFeatures = lic.getEnabledFeatures

        curFeaturesLb.setValue {
            if (enabledFeatures == null || enabledFeatures.isEmpty) "n/a"
            else enabledFeatures.map(f => f.getName).mkString(",")
        }

        compareLicenseProperties(curVersRegexLb, newVersRegexLb)
        compareLicenseProperties(curLicNameLb, newLicNameLb)
        compareLicenseProperties(curLicOrgLb, newLicOrgLb)
        compareLicenseProperties(curLicUrlLb, newLicUrlLb)
        compareLicenseProperties(curLicEmailLb, newLicEmailLb)
        compareLicenseProperties(curLicNoteLb, newLicNoteLb)
        compareLicenseProperties(curIssueDateLb, newIssueDateLb)
        compareLicenseProperties(curExpDateLb, newExpDateLb)
        compareLicenseProperties(curMaxNodesLb, newMaxNodesLb)
        compareLicenseProperties(curMaxHostsLb, newMaxHostsLb)
        compareLicenseProperties(curMaxCpusLb, newMaxCpusLb)
        compareLicenseProperties(curMaxUpTimeLb, newMaxUpTimeLb)
        compareLicenseProperties(curGracePerLb, newGracePerLb)
        compareLicenseProperties(curMaintTimeLb, newMaintTimeLb)
    }

    /**
     * Compares to labels and change all labels background in dependence on similarity of all labels.
     *
     * @param curProp One of labels to compare value.
     * @param newProp One of labels to compare value.
     */
    private[this] def compareLicenseProperties(
        curProp: VisorValueLabel,
        newProp: VisorValueLabel
    ): Unit = {
        if (curProp.getText == newProp.getText) {
            curProp.setBackground(VisorTheme.VALUE_LABEL_BACKGROUND_COLOR)
            newProp.setBackground(VisorTheme.VALUE_LABEL_BACKGROUND_COLOR)
        }
        else {
            curProp.setBackground(VisorTheme.FILTER_NO_MATCH_BG_COLOR)
            newProp.setBackground(VisorTheme.FILTER_NO_MATCH_BG_COLOR)
        }
    }

    /**
     * Asks update license confirmation and performs an update
     */
    def updateLicense(nids: Seq[UUID]): Unit = {
        val cnt = nids.size

        if (VisorMessageBox.ask(this,
            "Update License",
            <html>Are you sure you want to update license for <b>{cnt}</b> {VisorGuiUtils.plural(cnt, "node", "nodes")}?</html>)) {
            ok()
            VisorLicenseUpdateDialog.openFor(licId, licFile, nids, win)
        }
    }

    // Set default node for license update.
    updateLicenseInfo(licenses.find(_.nid == curNID).get)

    // By default set 'update license' action.
    setDefaultAction(licUpdAct)

    // Add 'Close' action on 'ESC' key.
    setEscAction(closeAct)

    setResizable(false)
}

/**
  * ''Visor-license-comparing'' dialog runner.
  */
object VisorNodeLicenseComparingDialog extends Serializable {
    /**
     * Creates and opens modal dialog.
     *
     * @param nids Collection of node ids.
     * @param win Parent window.
     * @param licenses Collection of node ID8s and license IDs from which select.
     * @param curNID Showing node ID.
     * @param licFile A license file to compare with.
     */
    def openFor(
        nids: Seq[UUID],
        win: Window,
        licenses: Seq[VisorNodeLicenseIdComboItem],
        curNID: UUID,
        licFile: File
    ): Boolean = {
        try {
            val parserFactory = SAXParserFactory.newInstance()

            // Do not resolve external entities or DTDs referenced by the license file.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)

            val lic = XML.withSAXParser(parserFactory.newSAXParser())
                .loadString(Source.fromFile(licFile.getAbsolutePath).mkString).child

            lic.find(_.label == "id") match {
                case Some(id) if id.text.nonEmpty =>
                    new VisorNodeLicenseComparingDialog(
                        nids,
                        win,
                        licenses,
                        curNID,
                        lic,
                        licFile
                    ).centerShow().isOk
                case _ =>
                    VisorMessageBox.omg(
                        win,
                        <html>
                            Selected file <b>{VisorGuiUtils.shorten(licFile.getCanonicalPath)}</b> is not a valid license.
                        </html>
                    )

                    false
            }
        }
        catch {
            case e: Exception =>
                VisorMessageBox.omg(
                    win,
                    <html>License file <b>{VisorGuiUtils.shorten(licFile.getCanonicalPath)}</b> is broken</html>,
                    e
                )

                false
        }
    }
}
