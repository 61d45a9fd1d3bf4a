/*
 * Two progress dialogs, one for file search and one for file download, extend
 * VisorProgressBarDialog and follow the same path: the constructor calls init and then startLock,
 * and customLockUI links the dialog to VisorBackgroundProcessManager under its link and key. The
 * search dialog passes -1 to init, and its key adds a sequence of UUIDs.
 */
package org.renvano.visor.gui.tabs.log

import java.awt.Window
import java.util.UUID
import java.util.concurrent._

import org.renvano.visor.common.VisorBackgroundProcessManager
import org.renvano.visor.gui.dialogs.VisorProgressBarDialog

/**
 * Special progress bar dialog for file search feature.
 */
private class VisorSearchProgressBarDialog(
    override val description: String,
    link: String,
    key: (String, String, Seq[UUID]),
    txt: scala.xml.Elem,
    win: Window,
    pool: Option[ExecutorService],
    onCancel: () => Unit = () => () ) extends VisorProgressBarDialog(txt, win, pool, false, true, onCancel) {
    init(-1)
    startLock()

    override val icon = "text_find"

    override protected def customLockUI() = {
        VisorBackgroundProcessManager.link(link, key, this)
    }

    override def cancelProcess() {
        // Cancelling the process goes through the dialog's own cancel().
        cancel()
    }
}

/**
 * Special progress bar dialog for file download feature.
 */
private class VisorDownloadProgressBarDialog(
    override val description: String,
    link: String,
    key: (String, String),
    txt: scala.xml.Elem,
    win: Window,
    pool: Option[ExecutorService],
    onCancel: () => Unit = () => ()) extends VisorProgressBarDialog(txt, win, pool, false, true, onCancel) {
    init(100)
    startLock()

    override val icon = "download"

    override protected def customLockUI() = {
        // Registers the dialog in the same way as the search dialog, keyed by a (String, String)
        // pair. This dialog keeps the inherited cancelProcess.
        VisorBackgroundProcessManager.link(link, key, this)
    }
}
