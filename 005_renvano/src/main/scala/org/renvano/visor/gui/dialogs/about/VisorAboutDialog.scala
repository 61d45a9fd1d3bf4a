package org.renvano.visor.gui.dialogs.about

import java.awt.Desktop
import java.awt.event.MouseEvent
import java.net.URI
import java.util.Date

import javax.swing.border.Border

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.{VisorFormat, VisorGuiManager}
import org.renvano.visor.gui.log.VisorLogFormatter
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme._

import scala.xml.Utility

/**
 * ''"About"'' dialog panel.
 */
final class VisorAboutDialog extends VisorDialog(VisorGuiManager.frame) {
    closeAct.setTooltip("<html><b>Closes</b> About Visor Dialog</html>")

    private[this] val mlh = VisorMigLayoutHelper(this, "ins 10, wrap", "[]10[fill,grow]")
    
    mlh.add(new VisorDialogBanner("ggcube", "About Visor", "RenvaNo Admin Console"), "north")

    private[this] val currentVer = VisorGuiModel.cindy.version + '.' + VisorGuiModel.cindy.build
    private[this] val latestVer = VisorGuiModel.cindy.latestVersion.getOrElse(currentVer)
    private[this] val newVersion = currentVer.compareTo(latestVer) < 0

    addAboutItem(
        "Version:",
        currentVer,
        if (newVersion) "New version available: " + latestVer else currentVer,
        if (newVersion) Some(ABOUT_DIALOG_NEW_VERSION_BORDER) else None
    )
    addAboutItem("Release Date:", VisorGuiModel.cindy.release)
    addAboutItem("Copyright:", VisorGuiModel.cindy.copyright)
    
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

    if (newVersion) {
        mlh.add(new VisorLink(xmlElementToString(<html><u>New version '{latestVer}' is available at www.vendor.example</u></html>),
            xmlElementToString(<html>Click To Open <b>http://www.vendor.example</b> In Your Browser</html>),
            (_: MouseEvent) => Desktop.getDesktop.browse(new URI("http://www.vendor.example"))
        ), "spanx, center")
    }

    mlh.add(VisorButton(closeAct), "gapy 10, spanx, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    
    /**
     *
     * @param name Item name.
     * @param value Item value.
     * @param tip Item tooltip, item value is used if empty.
     * @param brd Border.
     */
    private[this] def addAboutItem(name: String, value: Any, tip: String = "", brd: Option[Border] = None) {
        val v = if (value == null) "n/a" else value.toString
        
        val lbl = VisorValueLabel(name, VisorLogFormatter.htmlToolTip(name, Utility.escape(if (tip.isEmpty) v else tip)), 2, v)
        
        brd.foreach(b => lbl.setBorder(b))

        mlh.add(lbl.nameLabel)
        mlh.add(lbl, "wmax 400")
    }

    /**
     *
     * @param name Item name.
     * @param value Item value.
     */
    private[this] def addAboutItem(name: String, value: Date) {
        if (value == null)
            addAboutItem(name, "n/a")
        else
            addAboutItem(name, VisorFormat.dmy(value), tip=VisorFormat.dmyLong(value))
    }

    setResizable(false)
}

/**
 * Companion object.
 */
object VisorAboutDialog {
    /** Singleton 'open' method. */
    def open() {
        new VisorAboutDialog().centerShow()
    }
}
