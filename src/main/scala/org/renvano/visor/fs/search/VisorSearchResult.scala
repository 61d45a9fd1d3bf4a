package org.renvano.visor.fs.search

import org.renvano.grid.util.scala.impl
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.fs._
import org.renvano.visor.utils.VisorDebug
import java.nio.file.AccessDeniedException
import java.util.regex.Pattern

import VisorSearchResultState._

/**
 * Search result .
 *
 * @param src Source to search.
 * @param ptrn Search pattern.
 * @param searchFor Original request search pattern.
 * @param includeHidden If `true` then search result should contains hidden files.
 */
class VisorSearchResult(
        val src: VisorFile,
        val ptrn: Pattern,
        searchFor: String,
        val includeHidden: Boolean
    ) extends VisorFile {
    /** Timestamp when this file descriptor was actually created. */
    private[this] val created = System.currentTimeMillis

    /** Files that were found by search operation. */
    @volatile var foundFiles = Seq.empty[VisorFileCached]

    /** Amount of folders processed by search operation. */
    @volatile var foldersProcessed: Int = _

    /** Searching operation state. */
    @volatile var state = SEARCHING

    /**
     * @throws UnsupportedOperationException Always thrown.
     */
    private[this] def uoe: Nothing = {
        // Every mutating or content operation ends here, so this result can only be listed.
        throw new UnsupportedOperationException()
    }

    @impl def name: String = searchFor

    @impl def fs: VisorFileSystem = src.fs

    @impl val path = src.fullName + ":" + searchFor

    @impl val fullName = VisorSearchResult.RES_FOLDER_PATH_PREFIX + path

    @impl def isRoot = false

    @impl val parent = Some(src)

    @impl def child(childName: String): Nothing = uoe

    @impl val isFile = false

    @impl val isDirectory = true

    @impl val length = 0L

    /**
     * Both timestamps stay fixed at the moment this result was created.
     */
    @impl def lastModified: Long = created

    @impl def lastAccessed: Long = created

    @impl def permissions: String = ""

    @impl val canRead: Boolean = false

    @impl val canWrite: Boolean = false

    @impl val exists = true

    @impl def mkdirs(mon: Option[VisorProgressMonitor] = None): Nothing = uoe

    @impl def rename(newName: String, mon: Option[VisorProgressMonitor] = None): Nothing = uoe

    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor] = None): Nothing = uoe

    @impl def delete(recursive: Boolean, mon: Option[VisorProgressMonitor] = None): Nothing = uoe

    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile] = {
        // This delegates to listCached, so plain listing also prunes vanished files.
        listCached(suppress, mon).map(_.file)
    }

    @impl def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFileCached] = {
        try {
            // Remove non-existent files from search result, under the lock that the search appends under.
            synchronized {
                foundFiles = foundFiles.filter(f => {
                    try {
                        f.exists
                    }
                    catch {
                        // A file whose existence check is denied is dropped as if it were gone.
                        case ignored: AccessDeniedException => false
                    }
                })
            }

            foundFiles
        }
        catch {
            case e: Exception =>
                // When suppressing, the error is only printed and an empty listing is returned.
                if (!suppress)
                    throw e

                VisorDebug.printStackTrace(e)

                Iterable.empty
        }
    }

    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor] = None): Nothing = uoe

    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor] = None): Nothing = uoe

    @impl def read(mon: Option[VisorProgressMonitor] = None): Nothing = uoe

    /** Cached instance for this file. */
    @impl val cached =
        // This snapshot is built once at construction and always reports a non-link directory of
        // length zero.
        new VisorFileCached(this, isRoot, isDirectory, isSymbolicLink = false, length, lastModified, permissions, None)
}

/**
 * Search result companion object.
 */
object VisorSearchResult extends Serializable {
    /** Path prefix for search result. */
    final val RES_FOLDER_PATH_PREFIX = "search://"

    /** Search results limit. */
    final val SEARCH_RESULTS_LIMIT = 5000
}
