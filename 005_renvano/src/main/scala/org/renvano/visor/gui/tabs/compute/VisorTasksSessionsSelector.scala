/*
 * Mixin that gives a component a registry of session selection listeners, kept as an immutable set
 * in a volatile field, and delivers each fired event to every registered listener synchronously on
 * the calling thread.
 */
package org.renvano.visor.gui.tabs.compute

/**
 * Tasks sessions selector.
 */
trait VisorTasksSessionsSelector {
    /**
     * Because this is a set, registering the same listener twice leaves only one entry.
     */
    @volatile private[this] var lsnrs = Set.empty[VisorTasksSessionsSelectionListener]

    /**
     * Adds tasks sessions selection listener.
     *
     * @param lsnr New tasks sessions selection listener.
     */
    final def addTasksSessionsSelectionListener(lsnr: VisorTasksSessionsSelectionListener) {
        assert(lsnr != null)

        lsnrs += lsnr
    }

    /**
     * Removes tasks sessions selection listener.
     *
     * @param lsnr Tasks sessions selection listener.
     */
    final def removeTasksSessionsSelectionListener(lsnr: VisorTasksSessionsSelectionListener) {
        assert(lsnr != null)

        lsnrs -= lsnr
    }

    /**
     * Notifies all registered listeners with tasks sessions selection event.
     *
     * @param evt Tasks sessions selection event.
     */
    final def fireTasksSessionsSelectionChanged(evt: VisorTasksSessionsSelectionEvent) {
        // The set read here is immutable, so a listener that removes itself during notification
        // does not affect the current pass.
        lsnrs foreach(_.onTasksSessionsSelectionChange(evt))
    }
}
