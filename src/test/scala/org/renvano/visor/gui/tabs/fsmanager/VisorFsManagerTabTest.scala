package org.renvano.visor.gui.tabs.fsmanager

import java.nio.file.{Files, Path}
import java.util.regex.Pattern
import javax.swing.{JFrame, JTabbedPane}

import org.junit.Assert._
import org.junit.Test
import org.renvano.visor.gui.VisorGuiScreensTest.edt
import org.renvano.visor.fs.VisorFileManager
import org.renvano.visor.fs.local.{VisorLocalFile, VisorLocalFileSystem}
import org.renvano.visor.fs.search.{VisorSearchResult, VisorSearchResultState}
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * The file manager lists a local folder in its panels and enters a sub-folder, also after a slow update, and copies a
 * file into a folder.
 */
class VisorFsManagerTabTest {
    /** Names shown by the panel's table once its listing is done, in table order. */
    private def names(pnl: VisorFsFolderPanel): Seq[String] = edt {
        (0 until pnl.tbl.getRowCount).map(row => pnl.mdl.getFileAt(row).name)
    }

    /** Waits until the panel shows the folder at given path and returns its names. */
    private def listed(pnl: VisorFsFolderPanel, dir: Path): Seq[String] = {
        val deadline = System.currentTimeMillis + 10000

        while ((pnl.mdl.locked || edt(pnl.mdl.getCurrentFolder.path) != dir.toString) &&
            System.currentTimeMillis < deadline)
            Thread.sleep(50)

        Thread.sleep(200)

        assertEquals(dir.toString, edt(pnl.mdl.getCurrentFolder.path))

        names(pnl)
    }

    /** Opens a file manager tab on given folder in both panels, of given file system or else the local one. */
    private def open(dir: Path, fs: Option[VisorLocalFileSystem] = None): (JFrame, VisorFsManagerTab) = {
        val folder = new VisorLocalFile(fs.getOrElse(new VisorLocalFileSystem(dir.getRoot.toFile)), dir).cached

        edt {
            val f = new JFrame("File Manager")
            val tabs = new JTabbedPane()
            val t = new VisorFsManagerTab(tabs, "FileManager", folder, folder)

            tabs.add(t)
            f.add(tabs)
            f.setSize(1200, 700)
            f.setVisible(true)

            (f, t)
        }
    }

    /** Closes the tab and its frame. */
    private def close(frame: JFrame, tab: VisorFsManagerTab) = edt {
        tab.onClosed()

        frame.dispose()
    }

    @Test def listsFolder() {
        val dir = Files.createTempDirectory("visor-fm")

        Files.write(dir.resolve("notes.txt"), "hello".getBytes)
        Files.createDirectory(dir.resolve("sub"))
        Files.write(dir.resolve("sub").resolve("inner.log"), "line".getBytes)

        val (frame, tab) = open(dir)

        try {
            val pnl = tab.activePnl

            // Folder row first, then folders before files.
            assertEquals(Seq(dir.getFileName.toString, "sub", "notes.txt"), listed(pnl, dir))

            val subRow = names(pnl).indexOf("sub")

            edt {
                pnl.tbl.getSelectionModel.setSelectionInterval(subRow, subRow)

                pnl.enterFolderOrViewFile()
            }

            assertEquals(Seq("sub", "inner.log"), listed(pnl, dir.resolve("sub")))
        }
        finally
            close(frame, tab)
    }

    @Test def copiesFileIntoFolder() {
        val dir = Files.createTempDirectory("visor-fm-copy")

        Files.write(dir.resolve("notes.txt"), "hello".getBytes)
        Files.createDirectory(dir.resolve("sub"))

        val fs = new VisorLocalFileSystem(dir.getRoot.toFile)

        // A file copied onto a folder lands in that folder under its own name.
        new VisorFileManager {}.copy(new VisorLocalFile(fs, dir.resolve("notes.txt")),
            new VisorLocalFile(fs, dir.resolve("sub")))

        assertEquals("hello", new String(Files.readAllBytes(dir.resolve("sub").resolve("notes.txt"))))
    }

    @Test def staysUsableAfterSlowUpdate() {
        val dir = Files.createTempDirectory("visor-fm-slow")

        Files.createDirectory(dir.resolve("sub"))

        // Its space metrics take longer than the refresh period.
        val slow = new VisorLocalFileSystem(dir.getRoot.toFile) {
            override def spaceMetrics = {
                Thread.sleep(VisorPreferences.getRefreshFreq + 200)

                super.spaceMetrics
            }
        }

        val (frame, tab) = open(dir, Some(slow))

        try {
            val pnl = tab.activePnl

            listed(pnl, dir)

            // A slow update, then one that is not due within 10 s of it.
            for (_ <- 1 to 2) {
                pnl.updateLabels()

                listed(pnl, dir)
            }

            val subRow = names(pnl).indexOf("sub")

            edt {
                pnl.tbl.getSelectionModel.setSelectionInterval(subRow, subRow)

                pnl.enterFolderOrViewFile()
            }

            assertEquals(Seq("sub"), listed(pnl, dir.resolve("sub")))
        }
        finally
            close(frame, tab)
    }

    @Test def searchListsMatchingFilesOfSubFolders() {
        val dir = Files.createTempDirectory("visor-fm-search")

        Files.write(dir.resolve("a.txt"), "a".getBytes)
        Files.createDirectories(dir.resolve("sub").resolve("deeper"))
        Files.write(dir.resolve("sub").resolve("b.txt"), "b".getBytes)
        Files.write(dir.resolve("sub").resolve("c.log"), "c".getBytes)
        Files.write(dir.resolve("sub").resolve("deeper").resolve("d.txt"), "d".getBytes)

        val (frame, tab) = open(dir)

        try {
            val pnl = tab.activePnl

            listed(pnl, dir)

            edt(pnl.search(Pattern.compile(".*\\.txt"), "*.txt", false, false))

            val found = Set("a.txt", "b.txt", "d.txt")
            val deadline = System.currentTimeMillis + 10000

            // Files shown besides the row of the search result itself.
            def shown = edt {
                (0 until pnl.tbl.getRowCount).map(pnl.mdl.getFileAt).filterNot(_.file == pnl.mdl.getCurrentFolder).
                    map(_.name).toSet
            }

            while (shown != found && System.currentTimeMillis < deadline)
                Thread.sleep(100)

            val res = edt(pnl.mdl.getCurrentFolder)

            assertTrue(res.isInstanceOf[VisorSearchResult])
            assertEquals(VisorSearchResultState.COMPLETE, res.asInstanceOf[VisorSearchResult].state)

            // The files found; the folders and the log are not.
            assertEquals(found, shown)
        }
        finally
            close(frame, tab)
    }
}
