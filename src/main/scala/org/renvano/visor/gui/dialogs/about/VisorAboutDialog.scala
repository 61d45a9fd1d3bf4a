package org.renvano.visor.gui.dialogs.about

import java.awt.event._
import javax.swing.border._

import org.renvano.visor.gui.VisorGuiUtils._
import java.text.SimpleDateFormat

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.log.VisorLogFormatter._
import java.util.Date

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiManager

import scala.xml.Utility

/**
 * ''' Visor 'About' dialog.'''
 */
final class VisorAboutDialog extends VisorDialog(VisorGuiManager.frame) {
    closeAct.setTooltip(<html><b>Closes</b> About Visor Dialog</html>)

    private[this] val mlh = VisorMigLayoutHelper(this, "ins 10, wrap", "[]10[fill,grow]")

    private[this] def addAboutItem(name: String, value: Any, tip: String = "", brd: Option[Border] = None) {
        val v = if (value == null) "n/a" else value.toString

        val l = VisorValueLabel(
            name,
            htmlToolTip(name, Utility.escape(if (tip.isEmpty) v else tip)),
            2,
            v)

        // Column #2
        if (brd.isDefined)
            l.setBorder(brd.get)

        // Column #1
        mlh.add(l.nameLabel)
        mlh.add(l, "wmax 400")
    }

    private[this] def addAboutItem(name: String, value: Date) {
        if (value == null)
            addAboutItem(name, "n/a")
        else
            addAboutItem(name, VisorFormat.dmy(value), VisorFormat.dmyLong(value))
    }

    mlh.add(new VisorDialogBanner("ggcube", "About Visor", "RenvaNo Admin Console"), "north")

    private[this] val currentVer = cindy.version + '.' + cindy.build
    private[this] val latestVer = cindy.latestVersion.getOrElse(currentVer)
    private[this] val newVersion = currentVer.compareTo(latestVer) < 0

    addAboutItem("Version:", currentVer,
        if (newVersion) s"New version available: $latestVer" else currentVer,
        if (newVersion) Some(VisorTheme.ABOUT_DIALOG_NEW_VERSION_BORDER) else None)
    addAboutItem("Release Date:", new SimpleDateFormat("yyyy/MM/dd").format(cindy.release))
    addAboutItem("Copyright:", cindy.copyright)

    cindy.visorLicense.foreach(lic => {
        mlh.addSeparator()

        addAboutItem("License ID:", lic.id)
        addAboutItem("Issue Date:", lic.issueDate)
        addAboutItem("License Note:", lic.note)

        mlh.addSeparator()

        addAboutItem("Licensee Name:", lic.userName)
        addAboutItem("Licensee Org.:", lic.userOrganization)
        addAboutItem("Licensee URL:", lic.userWww)
        addAboutItem("Licensee E-mail:", lic.userEmail)
    })

    // New version URL.
    if (newVersion) {
        mlh.add(new VisorLink(<html><u>New version '{latestVer}' is available at www.vendor.example</u></html>,
            <html>Click To Open <b>http://www.vendor.example</b> In Your Browser</html>,
            (_: MouseEvent) => openLinkInBrowser(this, "http://www.vendor.example")), "spanx, center")
    }

    mlh.add(VisorButton(closeAct), "gapy 10, spanx, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setResizable(false)
}

/**
 * Companion object.
 */
object VisorAboutDialog {
    /** Currently open 'About' dialog instance. */
    private var aboutDlg: VisorDialog = null

    /**
     * Opens 'About' dialog.
     */
    def open() {
        eventQueue {
            if (aboutDlg == null)
                try {
                    aboutDlg = new VisorAboutDialog()

                    aboutDlg.centerShow()
                }
                finally {
                    aboutDlg = null
                }
            else
                aboutDlg.centerShow()
        }
    }
}
