package org.renvano.visor.gui.common

import javax.swing._

import filechooser.FileNameExtensionFilter
import filechooser.FileFilter
import java.awt._
import java.io.File

import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.VisorGuiUtils

import JFileChooser._

/**
 * ==Overview==
 * Provides standard dialogs that allow the user to specify a file name when saving or loading a file.
 *
 * ==Usage==
 * Here is an example usage:
 * {{{
 * val fc = new VisorFileChooserDialog("Open", OPEN_DIALOG, Option(new File("/home/user/sandbox")), CSV_FILES_FILTER)
 * val selFile = if (fc.showDialog(null, "Open") == JFileChooser.APPROVE_OPTION) fc.getSelectedFile else new File("ggvisorui.scala")
 * }}}
 */
class VisorFileChooserDialog(dlgTitle: String/* Name of dialog*/,
    dlgType: Int/* Dialog type*/,
    dir: Option[File] = None /* Directory to go in dialog. */,
    filters: Iterable[FileFilter] = None /* File filters. */,
    icon: Option[String] = None /* Dialog window icon path. */,
    confirmTitle: Option[String] = None,
    selMode: Int  = JFileChooser.FILES_ONLY) extends JFileChooser {
    // Constructor body.
    // ===============
    
    setDialogTitle(dlgTitle)
    setDialogType(dlgType)
    setFileSelectionMode(selMode)
    
    if (selMode == JFileChooser.DIRECTORIES_ONLY) {
        setAcceptAllFileFilterUsed(false)
        
        addChoosableFileFilter(VisorFileChooserDialog.FOLDERS_FILTER)
        
        setFileFilter(VisorFileChooserDialog.FOLDERS_FILTER)
    }
    
    dir.foreach(setCurrentDirectory)
    filters.foreach(addChoosableFileFilter)
    filters.headOption.foreach(setFileFilter)
    icon.foreach(f => putClientProperty("icon", VisorImages.icon16(f)))
    
    // Override section.
    // =================
    
    /**
      * Overrides creation of a [[http://docs.oracle.com/javase/7/docs/api/javax/swing/JDialog.html dialog]]
      * to make it [[http://docs.oracle.com/javase/7/docs/api/java/awt/Dialog.ModalityType.html#TOOLKIT_MODAL toolkit modal]]
      */
    override def createDialog(parent: Component): JDialog = {
        val dlg = super.createDialog(parent)
        
        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)
        
        dlg
    }
    
    /** @return Selection ensuring that returned file has an extension. */
    override def getSelectedFile: File = {
        val selectedFile = super.getSelectedFile
        
        if (selectedFile eq null) return null
        
        // Do not add default extension if file exist on file system.
        // or alread have extension.
        if (selectedFile.exists() || selectedFile.getName.contains('.')) return selectedFile

        getFileFilter match {
            case extFilter: FileNameExtensionFilter if extFilter.getExtensions.nonEmpty =>
                new File(s"${selectedFile.getAbsolutePath}.${extFilter.getExtensions.head}")
            
            case _ => selectedFile
        }
    }
    
    /**
      * Overrides approve selection to ask user if selected file already exist.
      */
    override def approveSelection(): Unit = {
        if (getDialogType == SAVE_DIALOG) {
            val file = getSelectedFile
    
            if (file ne null) {
                if (file.exists() && !file.isDirectory) {
                    val title = confirmTitle.getOrElse("File Overwrite")
                    
                    val msg =
                        <html>
                            Are you sure you want to overwrite existing file <b>{VisorGuiUtils.shorten(file.getAbsolutePath)}?</b>
                        </html>
                    
                    if (VisorMessageBox.confirm(this, title, msg))
                        super.approveSelection()
                }
                else
                    super.approveSelection()
            }
        }
        else
            super.approveSelection()
    }
    
    /**
      * Displays [[http://docs.oracle.com/javase/7/docs/api/javax/swing/JFileChooser.html JFileChooser]]
      * with given approve button text.
      *
      * @param parent Dialog parent component.
      * @param approveButtonText Text of dialog approve button.
      */
    override def showDialog(parent: Component, approveButtonText: String): Int = {
        setApproveButtonText(approveButtonText)
        
        super.showDialog(parent, null)
    }
}

/**
 * Specified options for [[VisorFileChooserDialog]] class.
 */
object VisorFileChooserDialog {
    // Folders only filter.
    final val FOLDERS_FILTER = new FileNameExtensionFilter("Folders only", "*")
    
    // Known file filters.
    final val INI_FILES_FILTER = Some(new FileNameExtensionFilter("INI Files", "ini"))
    final val CSV_FILES_FILTER = Some(new FileNameExtensionFilter("CSV Files", "csv"))
    final val XML_FILES_FILTER = Some(new FileNameExtensionFilter("XML Files", "xml"))
    final val ZIP_FILES_FILTER = Some(new FileNameExtensionFilter("ZIP archive", "zip"))
    final val DUMP_FILES_FILTER = new FileNameExtensionFilter("Thread Dump Files", "dump")
    final val WIN_EXECUTABLE_FILTER = Some(new FileNameExtensionFilter("Executable Files", "bat", "cmd", "exe", "com"))
    final val MAC_EXECUTABLE_FILTER = Some(new FileNameExtensionFilter("Executable Files", "sh", "app", "bin", "osx"))
    final val NIX_EXECUTABLE_FILTER = Some(new FileNameExtensionFilter("Executable Files", "sh", "bin", "run"))
    final val TXT_FILES_FILTER = new FileNameExtensionFilter("Text Files", "txt")
}
