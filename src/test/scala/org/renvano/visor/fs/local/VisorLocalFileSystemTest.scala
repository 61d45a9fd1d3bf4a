package org.renvano.visor.fs.local

import java.io.IOException
import java.nio.file.{Files, NoSuchFileException}

import org.junit.Assert._
import org.junit.Test
import org.renvano.visor.fs.{VisorFileOperation, VisorFileUtils}

/**
 * The local file system lists a folder and refuses one that does not exist.
 */
class VisorLocalFileSystemTest {
    @Test def listsFolder() {
        val dir = Files.createTempDirectory("visor-fs")

        Files.write(dir.resolve("b.txt"), "hello".getBytes)
        Files.write(dir.resolve("a.log"), "0123456789".getBytes)
        Files.createDirectory(dir.resolve("sub"))

        val folder = new VisorLocalFile(new VisorLocalFileSystem(dir.toFile), dir)

        assertTrue(folder.isDirectory)

        val files = folder.listCached(false, None).map(f => f.file.name -> (f.isDirectory, f.length)).toMap

        assertEquals(Map("b.txt" -> (false, 5L), "a.log" -> (false, 10L), "sub" -> (true, files("sub")._2)), files)

        // The file system's root is the root of the folder.
        assertEquals(dir.getRoot.toString, new VisorLocalFileSystem(dir.toFile).name)

        // A child is found by name under its folder.
        assertEquals(dir.resolve("sub").toString, folder.child("sub").path)
    }

    @Test def refusesMissingFolder() {
        val dir = Files.createTempDirectory("visor-fs").resolve("missing")

        val folder = new VisorLocalFile(new VisorLocalFileSystem(dir.toFile), dir)

        assertFalse(folder.exists)

        try {
            folder.listCached(false, None)

            fail("Listed a folder that does not exist")
        }
        catch {
            case e: NoSuchFileException => assertTrue(e.getMessage.contains("missing"))
        }

        try {
            folder.child("x")

            fail("Resolved a child of a folder that does not exist")
        }
        catch {
            case e: NoSuchFileException => assertTrue(e.getMessage, e.getMessage.contains("missing"))
        }
    }

    @Test def keepsLinkedFolderOnDelete() {
        val dir = Files.createTempDirectory("visor-fs")
        val outside = Files.createTempDirectory("visor-fs-out")

        Files.write(outside.resolve("keep.txt"), "hello".getBytes)
        Files.createSymbolicLink(dir.resolve("link"), outside)

        // Deleting a folder removes a link inside it, not the files the link points to.
        new VisorLocalFile(new VisorLocalFileSystem(dir.toFile), dir).delete(recursive = true, None)

        assertFalse(Files.exists(dir))
        assertTrue(Files.exists(outside.resolve("keep.txt")))
    }

    @Test def describesErrorWithoutMessage() {
        val fs = new VisorLocalFileSystem(Files.createTempDirectory("visor-fs").toFile)

        // An I/O error that carries no message still gives the operation's error text.
        val html = VisorFileUtils.errorMessage(VisorFileOperation.READ, fs, new IOException()).toString

        assertTrue(html, html.contains("Failed to read file."))
    }
}
