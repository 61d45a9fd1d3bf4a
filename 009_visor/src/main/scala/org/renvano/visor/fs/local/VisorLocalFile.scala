/*
 * Wraps a java.io.File as a VisorFile tied to a VisorLocalFileSystem, and maps metadata queries,
 * navigation, renames, deletion, listing and stream opening straight onto java.io and commons-io
 * calls. Every derived file (parent, child, list entries) is built with the same fs instance,
 * which moveFsLocal checks before it moves anything. Each mutating or streaming operation first
 * passes its optional monitor to the matching Mon hook and then does the IO call. Equality and
 * hashing rest only on the wrapped File.
 */
package org.renvano.visor.fs.local

import org.renvano.grid.lang.GridFunc._
import org.apache.commons.io.FileUtils

import org.renvano.visor.fs._
import org.renvano.visor.common.VisorProgressMonitor

import org.renvano.grid.util.scala.impl
import java.lang.String
import java.io._

/**
 * Local Visor file implementation.
 *
 * Creates Local Visor file instance with given file system and Java IO file.
 *
 * @param fs Visor file system.
 * @param file Java IO file.
 */
class VisorLocalFile(
    @impl val fs: VisorLocalFileSystem,
    val file: File) extends VisorFile {
    assert(fs != null)
    assert(file != null)

    // This file path (based on [[java.io.File#getAbsolutePath]]).
    @impl val path = file.getAbsolutePath

    // This file name (based on [[java.io.File#getName]]).
    @impl val name = file.getName

    /** Separator char. */
    override def separatorChar = File.separatorChar

    /** Full file name - 'file://[path]' */
    override def fullName = "file://" + path

    // This file properties (will be empty in case of local file system).
    @impl val properties = Map.empty[String, String]

    @impl def isFile = file.isFile

    @impl def isDirectory = file.isDirectory

    /**
     * getParentFile returns null at a file system root, and Option turns that into None, which
     * rename uses to reject renaming a root.
     */
    @impl def parent: Option[VisorFile] = {
        Option(file.getParentFile) match {
            case Some(f) => Some(new VisorLocalFile(fs, f))
            case _ => None
        }
    }

    /**
     * Throws IOException whenever this path is not an existing directory, so children can't be
     * built under a missing directory.
     */
    @impl def child(childName: String): VisorFile = {
        assert(!isEmpty(childName))

        if (isDirectory)
            new VisorLocalFile(fs, new File(path, childName))
        else
            throw new IOException("File is not a directory: " + path)
    }

    /**
     * Directories and missing paths report 0 instead of relying on File.length for them.
     */
    @impl def length = if (file.isFile) file.length else 0

    @impl def lastModified = file.lastModified

    @impl def lastAccessed: Long = -1 // Last access time not supported by IO API.

    @impl def permissions =
        VisorFile.buildPermissions(canRead, canWrite, file.canExecute, isDirectory)

    @impl def canRead = file.canRead

    @impl def canWrite = file.canWrite

    /**
     * Stays false because update always throws.
     */
    @impl def canUpdate = false

    @impl def exists = file.exists

    @impl def mkdirs(mon: Option[VisorProgressMonitor]) = {
        mkdirsMon(mon)
        file.mkdirs
    }

    /**
     * The target is built as a sibling through parent.child, so the cast holds because parent
     * always yields a VisorLocalFile; the result is renameTo's Boolean, not an exception.
     */
    @impl def rename(newName: String, mon: Option[VisorProgressMonitor]) = {
        assert(!isEmpty(newName))

        renameMon(mon)

        parent match {
            case Some(p) => file.renameTo(p.child(newName).asInstanceOf[VisorLocalFile].file)
            case None => throw new IOException("Root can not be renamed.")
        }
    }

    @throws(classOf[IOException])
    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor]) =
        // Only files whose fs equals this one are accepted, and the cast after the check assumes
        // the destination is a VisorLocalFile.
        if (newPath.fs == fs) {
            renameMon(mon)

            file.renameTo(newPath.asInstanceOf[VisorLocalFile].file)
        }
        else
            throw new IOException("Destination file must be within the same file system: " + newPath)

    @impl def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor]) = {
        deleteMon(mon)

        // FileUtils.deleteDirectory reports failure by throwing, so reaching the next line means
        // success; the non-recursive branch returns false, for example, on a non-empty directory.
        if (recursive && isDirectory) {
            FileUtils.deleteDirectory(file)

            true
        }
        else
            file.delete
    }

    @impl def list(mon: Option[VisorProgressMonitor]): Iterable[VisorFile] = {
        listMon(mon)

        // listFiles returns null for a non-directory or on an IO error, and both cases give an
        // empty result.
        Option(file.listFiles) match {
            case Some(files) => files.map(f => new VisorLocalFile(fs, f))
            case None => Seq.empty
        }
    }

    @impl def update(props: Map[String, String], mon: Option[VisorProgressMonitor]) {
        throw new UnsupportedOperationException("Failed to update file properties (unsupported operation).")
    }

    @impl def create(
        overwrite: Boolean,
        props: Option[Map[String, String]],
        mon: Option[VisorProgressMonitor]): OutputStream = {
        createMon(mon)

        // With overwrite false an existing file raises IOException; otherwise the stream truncates
        // any existing content.
        if (!overwrite && file.exists)
            throw new IOException("Failed to create file (already exists): " + path)
        else
            new FileOutputStream(file, false)
    }

    /**
     * append true keeps existing bytes and writes after them; false truncates first.
     */
    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor] = None): OutputStream = {
        writeMon(mon)

        new FileOutputStream(file, append)
    }

    @impl def read(mon: Option[VisorProgressMonitor] = None): InputStream = {
        readMon(mon)

        new FileInputStream(file)
    }

    /**
     * A snapshot taken now; later changes on disk are not reflected in it.
     */
    @impl def cached =
        VisorFileCached(this, isDirectory, length, lastModified, permissions)

    override def equals(other: Any) = other match {
        case f: VisorLocalFile => this.file == f.file
        case _ => false
    }

    override def hashCode() = file.hashCode
}
