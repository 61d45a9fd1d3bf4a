package org.renvano.visor.fs.search

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs._
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.utils.VisorDebug

/**
 * Provides search result root folder. All found files are it's children.
 *
 * @param src Root file for search result folder.
 * @param searchPattern Search pattern.
 * @param includeHidden Flag indicating whether the search should include hidden files.
 */
class VisorSearchResult(
    val src: VisorFile,
    searchPattern: String,
    val includeHidden: Boolean
) extends VisorFile {
    /** Time of result folder creation. */
    private val created = System.currentTimeMillis

    /**
     * Holds found files.
     */
    @volatile var foundFiles = Seq.empty[VisorFileCached]

    /**
     * Flag indicating the search completion.
     */
    var searchCompleted = false

    /** Caches attributes of this file. */
    private[search] val cached =
        // Built during construction, after created is set, so lastModified here returns the
        // creation time; declaring cached above created would capture 0L instead. It records a
        // directory of length 0 with the full read, write and exec root permissions.
        VisorFileCached(this, isDirectory, isFile = false, length, lastModified, permissions, None)

    /** Throws unsupported operation exception. */
    private def unsupportedOperation = throw new UnsupportedOperationException

    @impl def name = searchPattern

    @impl def fs = src.fs

    @impl def path = src.path + "//" + searchPattern

    /**
     * @return Path prefixed with search scheme part.
     */
    def fullName = VisorSearchResult.RESULT_FOLDER_PATH_PREFIX + path

    /**
     * The parent is always the folder the search started from.
     */
    @impl def parent: Option[VisorFile] = Some(src)

    /**
     * Found files cannot be looked up by name here; they are reached only through list.
     */
    @impl def child(childName: String) = unsupportedOperation

    @impl def isFile = false

    @impl def isDirectory = true

    @impl def length = 0L

    @impl def lastModified = created

    @impl def lastAccessed = created

    @impl def permissions = VisorFile.buildPermissions(read = true, write = true, exec = true, rootDir = true)

    @impl def properties = Map()

    @impl def canRead = false

    @impl def canWrite = false

    @impl def canUpdate = false

    @impl def exists = true

    @impl def mkdirs()(implicit mon: Option[VisorProgressMonitor] = None) = unsupportedOperation

    @impl def rename(newName: String)(implicit mon: Option[VisorProgressMonitor] = None) = unsupportedOperation

    @impl def moveFsLocal(newPath: VisorFile)(implicit mon: Option[VisorProgressMonitor] = None) = unsupportedOperation

    @impl def delete(recursive: Boolean)(implicit mon: Option[VisorProgressMonitor] = None) = unsupportedOperation

    /**
     * Drops every found entry whose file no longer exists and stores the shorter sequence back in
     * foundFiles, so later calls and readers of the volatile field see the pruned result.
     */
    @impl def list(suppress: Boolean)(implicit mon: Option[VisorProgressMonitor] = None): Iterable[VisorFileCached] = {
        try {
            foundFiles = foundFiles.filter(_.file.exists)

            foundFiles
        }
        catch {
            // If an exists check throws, foundFiles is left as it was. Without suppress the error
            // goes to the caller; with it, the stack trace is printed and an empty listing is
            // returned.
            case e: Exception =>
                if (!suppress)
                    throw e

                VisorDebug.printStackTrace(e)

                Iterable.empty[VisorFileCached]
        }
    }

    @impl def update(props: Map[String, String])(implicit mon: Option[VisorProgressMonitor] = None): Unit = unsupportedOperation

    @impl def create(overwrite: Boolean, props: Option[Map[String, String]])
        (implicit mon: Option[VisorProgressMonitor] = None) = unsupportedOperation

    @impl def write(append: Boolean)(implicit mon: Option[VisorProgressMonitor] = None) = unsupportedOperation

    @impl def read(implicit mon: Option[VisorProgressMonitor] = None) = unsupportedOperation

    def isRoot = false
}

/**
 * Holds the scheme prefix that fullName puts in front of the result folder path.
 */
object VisorSearchResult {
    /** Path prefix for search result folder path. */
    val RESULT_FOLDER_PATH_PREFIX = "search:"
}
