package org.renvano.visor.common

import java.util.concurrent.ConcurrentHashMap
import javax.swing.ImageIcon

import org.renvano.visor.gui.common.VisorBackgroundProcessPanel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.statusbar.VisorStatusBar

import scala.collection.JavaConversions._
import scala.collection.Seq
import scala.collection.mutable.{ArrayBuffer, Map => MMap}

/**
 * Visor UI background process manager.
 */
object VisorBackgroundProcessManager {
    /** Loader icon. */
    final val LOADER_ICON: ImageIcon = VisorImages.icon16("loader.gif")

    /** Ok icon. */
    final val OK_ICON: ImageIcon = VisorImages.icon16("check")

    /** Error icon. */
    final val ERROR_ICON: ImageIcon = VisorImages.icon16("delete")

    /** Question icon. */
    final val QUESTION_ICON: ImageIcon = VisorImages.icon16("question")

    /** Backgrounds */
    private val backgrounds = new ArrayBuffer[VisorBackgroundProcessUI]()

    /** Link groups. */
    private val linkGroups = MMap.empty[String, ConcurrentHashMap[AnyRef, VisorBackgroundProcessUI]]

    /** Listener to track changes in background process. */
    private val bckgLsnr: () => Unit = () => VisorStatusBar.touchBackgroundProcesses()

    /**
     * @param grp Group name.
     * @return Map with links for given group.
     */
    private def linksForGroup(grp: String) = linkGroups.synchronized { linkGroups.get(grp) match {
        // The group map is created on first lookup, so even read-only calls such as linked(grp)
        // leave an empty group behind.
        case Some(links) => links
        case None =>
            val links = new ConcurrentHashMap[AnyRef, VisorBackgroundProcessUI]()

            linkGroups.put(grp, links)

            links
    } }

    /**
     * Add background process to manager.
     *
     * @param process Added process.
     */
    def add(process: VisorBackgroundProcessUI) {
        assert(process != null)

        backgrounds.synchronized {
            // Do not add if process is already exists.
            if (!backgrounds.contains(process)) {
                backgrounds += process

                // Progress changes refresh the status bar; the listener is detached again when the
                // process is removed.
                process.addProgressListener(this, bckgLsnr)

                VisorStatusBar.touchBackgroundProcesses()
            }
        }
    }

    /**
     * Link background process to some source.
     *
     * @param grp Group name.
     * @param key Object acting as a key in linking map.
     * @param process Process to link.
     */
    def link(grp: String, key: AnyRef, process: VisorBackgroundProcessUI) {
        // put returns the process previously linked under this key, if any; that older process is
        // removed from the manager and stopped so only the latest one stays.
        linksForGroup(grp).put(key, process) match {
            case ui => if (ui != null) remove(ui)
        }
    }

    /**
     * Unlink background process from source.
     *
     * @param process Process to unlink.
     */
    def unlink(process: VisorBackgroundProcessUI) {
        // This only drops link entries; the process stays in the manager and keeps running.
        linkGroups.synchronized { linkGroups.values.foreach(links => links.values().remove(process)) }
    }

    /**
     * Check if linked process from specified group is in progress.
     *
     * @param grp Group name.
     * @return `True` if linked process is in progress.
     */
    def linked(grp: String): Boolean = linksForGroup(grp).exists(!_._2.finished)

    /**
     * Try to get link to background process.
     *
     * @param grp Group name.
     * @param key Object acting as a key in linking map.
     * @return Optional linked background process.
     */
    def linked(grp: String, key: AnyRef): Option[VisorBackgroundProcessUI] = Option(linksForGroup(grp).get(key))

    /**
     * Remove background process from manager.
     *
     * @param process Background process to remove.
     */
    def remove(process: VisorBackgroundProcessUI) {
        assert(process != null)

        remove(Seq(process))
    }

    /**
     * Remove background processes from manager.
     *
     * @param processes Collection of background process to remove.
     */
    private def remove(processes: Iterable[VisorBackgroundProcessUI]) {
        assert(processes != null)

        backgrounds.synchronized {
            processes.foreach(p => {
                // Processes not held by the manager are skipped, so they are neither unlinked nor
                // stopped.
                if (backgrounds.contains(p)) {
                    backgrounds -= p

                    // Unlinking here keeps linked(grp, key) from returning a process that has been
                    // stopped.
                    linkGroups.synchronized { linkGroups.values.foreach(links => links.values().remove(p)) }

                    p.removeProgressListener(bckgLsnr)

                    p.stop()
                }
            })

            // The status bar is refreshed even when nothing matched.
            VisorStatusBar.touchBackgroundProcesses()
        }
    }

    /**
     * Remove background processes from manager with specified condition.
     *
     * @param cond Condition.
     */
    def remove(cond: (VisorBackgroundProcessUI) => Boolean) {
        assert(cond != null)

        // filter builds a new buffer, so the private remove iterates a copy while it shrinks
        // backgrounds.
        backgrounds.synchronized {
            remove(backgrounds.filter(cond))
        }
    }

    /**
     * Get background process count.
     */
    def count(): Int = {
        backgrounds.synchronized {
            backgrounds.size
        }
    }

    /**
     * @return UI panels for all background processes.
     */
    def ui(): Seq[VisorBackgroundProcessPanel] = {
        backgrounds.synchronized {
            // Newest processes come first; a new panel is built for each process on every call.
            backgrounds.reverseMap(bp => new VisorBackgroundProcessPanel(bp))
        }
    }

    /**
     * Closes finished progresses.
     */
    def closeFinished() {
        backgrounds.synchronized {
            // The monitor is reentrant, so the nested remove can take the same lock again.
            remove(backgrounds.filter(bp => {
                bp.finished
            }))
        }
    }

    /**
     * Closes successfully finished progresses.
     */
    def closeSucceeded() {
        backgrounds.synchronized {
            remove(backgrounds.filter(bp => {
                bp.finished && !bp.failedProgress
            }))
        }
    }

    /**
     * Check if there is executing progress.
     *
     * @return `True` if at least one progress are in the executing state.
     */
    def executing(): Boolean =
        backgrounds.synchronized {
            backgrounds.exists(!_.finished)
        }

    /**
     * Check if there is progresses done unsuccessfully.
     *
     * @return `True` whether found at least one progress done unsuccessfully.
     */
    def containsFailed(): Boolean =
        backgrounds.synchronized {
            backgrounds.exists(_.failedProgress)
        }

    /**
     * Check if there is progresses that requires user input.
     *
     * @return `True` whether found at least one progress that requires user input.
     */
    def requiredUserAttention(): Boolean =
        backgrounds.synchronized {
            backgrounds.exists(_.waitUserInput)
        }
}
