/*
 * Deletes a node's GGFS profiler log files for the GGFS named in the argument and reports how many
 * were deleted and how many were not. It fails when the node has no GGFS of that name, and returns
 * (0, 0) when no logs folder resolves for it. Only files whose names match the log pattern for
 * that GGFS are touched.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.nio.file.{FileSystems, Files}

import org.renvano.grid.GridException
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorGgfsProfiler.resolveGgfsProfilerLogsDir

import scala.collection.JavaConversions._

/**
 * Deletes the GGFS profiler log files of a node.
 */
@SerialVersionUID(0L)
class VisorGgfsProfilerClearJob(arg: VisorGgfsProfilerClearArg)
    extends VisorOneNodeJob[VisorGgfsProfilerClearArg, (Int, Int)](arg) {
    /**
     * @return Number of log files deleted and of those that could not be deleted.
     */
    @impl protected def run(): (Int, Int) = {
        val ggfs = g.ggfs(arg.ggfsName)

        if (ggfs == null)
            throw new GridException("Failed to clear profiler logs (GGFS instance not found): " + arg.ggfsName)

        resolveGgfsProfilerLogsDir(ggfs) match {
            case Some(logsDir) =>
                val matcher = FileSystems.getDefault.getPathMatcher("glob:ggfs-log-" + arg.ggfsName + "-*.csv")

                val dirStream = Files.newDirectoryStream(logsDir)

                try {
                    // A failed delete maps to false instead of ending the job, and so does a file
                    // already gone, since deleteIfExists then returns false. Example: three
                    // matching files with one that cannot be deleted gives (2, 1).
                    val (deleted, notDeleted) = dirStream.iterator().filter(p => matcher.matches(p.getFileName)).
                        map(p => try Files.deleteIfExists(p) catch { case e: Exception => false }).partition(b => b)

                    (deleted.size, notDeleted.size)
                }
                finally
                    // partition has already walked the lazy iterator, so closing here comes after
                    // every delete.
                    dirStream.close()

            case None => (0, 0)
        }
    }
}
