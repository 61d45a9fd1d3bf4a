/*
 * Presents search hits as a virtual directory under the searched folder. Its children are the
 * entries in foundFiles, which `list` and `listCached` return. Its name and path come from the
 * search pattern. Operations that would change the file system or open content throw
 * UnsupportedOperationException.
 */
package org.renvano.visor.fs.search

import org.renvano.grid.util.scala.impl
import org.renvano.visor.common._
import org.renvano.visor.fs._
import org.renvano.visor.utils.VisorDebug

/**
 * Represents root folder with search results as direct children
 */
class VisorSearchResult private[search](
    val src: VisorFile,
    searchPattern: String,
    val includeHidden: Boolean) extends VisorFile {

    private def throwUnsupportedOperation = throw new UnsupportedOperationException()

    @volatile var foundFiles: Seq[VisorFileCached] = Seq.empty
    @volatile var searchCompleted = false
    @impl def name = searchPattern
    @impl val path = src.path + "//" + searchPattern
    @impl val fullName = VisorSearchResult.RESULT_FOLDER_PATH_PREFIX + path
    @impl def fs = src.fs
    @impl val parent = Some(src)
    @impl def isRoot = false
    @impl val isFile = false
    @impl val isDirectory = true
    @impl val length = 0L
    @impl def child(childName: String) = throwUnsupportedOperation
    /**
     * Captured once at construction, so lastModified and lastAccessed both report this fixed time.
     */
    private val created = System.currentTimeMillis()
    @impl def lastModified = created
    @impl def lastAccessed = created
    @impl val canRead = false
    @impl val canWrite = false
    @impl def permissions =  VisorFile.buildPermissions(true, true, true, true)
    @impl def mkdirs(mon: Option[VisorProgressMonitor] = None) = throwUnsupportedOperation
    @impl def rename(newName: String, mon: Option[VisorProgressMonitor] = None) = throwUnsupportedOperation
    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor] = None) = throwUnsupportedOperation
    @impl def delete(recursive: Boolean, mon: Option[VisorProgressMonitor] = None) = throwUnsupportedOperation
    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None) = listCached(suppress, mon).map(_.file)

    @impl def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFileCached] = {
        try {
            // Hits whose files no longer exist are dropped and the pruned list is written back, so
            // later calls skip them too.
            foundFiles = foundFiles.filter(_.exists)
            foundFiles
        }
        catch {
            case e: Exception =>
                // With suppress set, a failure is logged and an empty result is returned;
                // otherwise the exception is rethrown.
                if (suppress) {
                    VisorDebug.printStackTrace(e)

                    Iterable.empty[VisorFileCached]
                }
                else
                    throw e
        }
    }

    @impl val exists = true
    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor] = None) = throwUnsupportedOperation
    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor] = None) = throwUnsupportedOperation
    @impl def read(mon: Option[VisorProgressMonitor] = None) = throwUnsupportedOperation

    /**
     * Snapshot taken at construction, when `length` is already 0 and `isDirectory` is already
     * true.
     */
    @impl val cached = new VisorFileCached(this, isRoot, isDirectory, false, length, lastModified, permissions, None)

}

/**
 *  Holds the path prefix of search result folders.
 */
object VisorSearchResult{
    val RESULT_FOLDER_PATH_PREFIX: String = "search:"
}
