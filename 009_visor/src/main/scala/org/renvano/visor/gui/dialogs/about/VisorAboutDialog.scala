package org.renvano.visor.gui.dialogs.about

import java.net._
import java.util.Date

import org.renvano.visor.gui._
import org.renvano.visor.gui.plaf._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import borders._

import java.awt._
import javax.swing.border._
import javax.swing.BorderFactory._
import scala.xml.Utility
import VisorGuiUtils._

/**
 * 'About' dialog window.
 */
object VisorAboutDialog {
    /** Border for new version label. */
    private final val NEW_VERSION_BORDER = createCompoundBorder(
        new VisorShadowBorder(), createCompoundBorder(
            createMatteBorder(0, 0, 0, 5, VisorTheme.ABOUT_DIALOG_NEW_VERSION_LABEL_BORDER_COLOR),
            createEmptyBorder(1, 3, 1, 3)
        )
    )
    
    /**
     * Opens dialog box.
     */
    def open() {
        new VisorAboutDialog() centerShow()
    }
}

/**
 * 'About' dialog implementation.
 */
final class VisorAboutDialog extends VisorDialog(VisorGuiManager.frame) {
    closeAct.setTooltip("<html><b>Closes</b> About Visor Dialog</html>")
    
    private[this] val mlh = VisorMigLayoutHelper(this, "ins 10, wrap", "[]10[fill,grow]")

    mlh.add(new VisorDialogBanner("ggcube", "About Visor", "RenvaNo Admin Console"), "north")
    
    private[this] val currentVer = VisorGuiModel.cindy.version + '.' + VisorGuiModel.cindy.build
    private[this] val latestVer = VisorGuiModel.cindy.latestVersion.getOrElse(currentVer)
    private[this] val newVersion = (currentVer compareTo latestVer) < 0
    
    addAboutItem("Version:",
        currentVer,
        if (newVersion) "New version available: " + latestVer else currentVer,
        if (newVersion) Some(VisorAboutDialog.NEW_VERSION_BORDER) else None
    )
    
    addAboutItem("Release Date:", VisorGuiModel.cindy.release)
    addAboutItem("Copyright:", VisorGuiModel.cindy.copyright)
                    
    if (VisorGuiModel.cindy.isVisorBased) {
        val lic = VisorGuiModel.cindy.visorLicense
    
        if (lic != null) {
            mlh.addSeparator()
        
            addAboutItem("License ID:", lic.id)
            addAboutItem("Issue Date:", lic.issueDate)
            addAboutItem("Issue Org.:", lic.issueOrganization)
            addAboutItem("License Note:", lic.note)
        
            mlh.addSeparator()
    
            addAboutItem("Licensee Name:", lic.userName)
            addAboutItem("Licensee Org.:", lic.userOrganization)
            addAboutItem("Licensee URL:", lic.userWww)
            addAboutItem("Licensee E-mail:", lic.userEmail)
        }
    }

    // Add link to the site with the new version.
    if (newVersion) {
        mlh.add(new VisorLink(
            <html><u>New version '{latestVer}' is available at www.vendor.example</u></html>,
            <html>Click To Open <b>http://www.vendor.example</b> In Your Browser</html>,
            (e: java.awt.event.MouseEvent) => Desktop.getDesktop.browse(new URI("http://www.vendor.example"))),
            "spanx, center")
    }

    // Add button controls.
    mlh.add(VisorButton(closeAct), "gapy 10, spanx, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setResizable(false)

    /**
     * Adds simple about item (label with tool tip).
     *
     * @param name Item name.
     * @param value Item value.
     * @param tip Optional tool tip.
     * @param brd Option border
     */
    private[this] def addAboutItem(name: String, value: Any, tip: String = "", brd: Option[Border] = None) {
        val v = if (value == null) "n/a" else value.toString

        val lbl = VisorValueLabel(name, htmlToolTip(name, Utility.escape(if (tip.isEmpty) v else tip)), 2, v)

        brd.foreach(lbl.setBorder)

        mlh.add(lbl.nameLabel)
        mlh.add(lbl, "wmax 400") // Set maximum component width.
    }

    /**
     * Adds simple about item (label with tool tip).
     *
     * @param name Item name.
     * @param value Item value.
     */
    private[this] def addAboutItem(name: String, value: Date) {
        if (value == null)
            addAboutItem(name, "n/a")
        else
            addAboutItem(name, VisorFormat.dmy(value), VisorFormat.dmyLong(value))
    }
}
