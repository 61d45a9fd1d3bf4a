package org.renvano.visor.gui.tabs.compute

/**
 * Tasks selector.
 */
trait VisorTasksSelector {
    /** Current listeners. */
    protected var lsnrs = Set.empty[VisorTasksSelectionListener]

    /**
     * Adds task selection listener.
     *
     * @param lsnr Listener to add.
     */
    final def addTasksSelectionListener(lsnr: VisorTasksSelectionListener) {
        assert(lsnr != null)

        // A listener added twice is kept once and notified once.
        lsnrs +=lsnr
    }

    /**
     * Removes task selection listener.
     *
     * @param lsnr Listener to remove.
     */
    final def removeTasksSelectionListener(lsnr: VisorTasksSelectionListener) {
        assert(lsnr != null)

        lsnrs -= lsnr
    }

    /**
     * Fires tasks selection change event.
     *
     * @param evt Tasks selection event.
     */
    protected final def fireTasksSelectionChanged(evt: VisorTasksSelectionEvent) {
        // Iterates the immutable set held at call time, so listeners added or removed during a
        // callback only count from the next event.
        lsnrs foreach(_.onTasksSelectionChange(evt))
    }
}
