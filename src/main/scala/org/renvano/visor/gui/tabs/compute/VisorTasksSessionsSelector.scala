package org.renvano.visor.gui.tabs.compute

/**
 * Task sessions selector notifier.
 */
trait VisorTasksSessionsSelector {
    /** */
    @volatile private[this] var lsnrs = Set.empty[VisorTasksSessionsSelectionListener]

    /**
     * Adds task sessions selection listener.
     *
     * @param lsnr Task sessions selection listener to add.
     */
    final def addTasksSessionsSelectionListener(lsnr: VisorTasksSessionsSelectionListener) {
        assert(lsnr != null)

        // The listeners are kept in a set, so adding the same listener twice registers it only
        // once.
        lsnrs +=  lsnr
    }

    /**
     * Removes task sessions selection listener.
     *
     * @param lsnr Task sessions selection listener to remove.
     */
    final def removeTasksSessionsSelectionListener(lsnr: VisorTasksSessionsSelectionListener) {
        assert(lsnr != null)

        lsnrs -= lsnr
    }

    /**
     * Notifies all task sessions listeners.
     *
     * @param evt Task sessions event.
     */
    final def fireTasksSessionsSelectionChanged(evt: VisorTasksSessionsSelectionEvent) {
        // Iterates the immutable set read at call time, so listeners added or removed inside a
        // callback only see later events.
        lsnrs.foreach(_.onTasksSessionsSelectionChange(evt))
    }
}
