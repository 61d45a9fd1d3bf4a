package org.renvano.visor.gui.tabs.mongo

/**
 * MongoDB database selection interface.
 */
trait VisorMongoDatabasesSelector {
    /**
     * Immutable set replaced on every change, so a notification walks the set as it was when it
     * began, even if listeners are added or removed meanwhile.
     */
    @volatile private var lsnrs = Set.empty[VisorMongoDatabasesSelectionListener]

    /**
     * Adds databases selection listener.
     *
     * @param lsnr Selection listener to add.
     */
    def addMongoDatabasesListener(lsnr: VisorMongoDatabasesSelectionListener) {
        // Adding a listener already present has no effect, so it is notified only once.
        lsnrs += lsnr
    }

    /**
     * Removes databases selection listener.
     *
     * @param lsnr Selection listener to remove.
     */
    def removeMongoDatabasesListener(lsnr: VisorMongoDatabasesSelectionListener) {
        lsnrs -= lsnr
    }

    /**
     * Notifies listeners.
     *
     * @param evt Selection change event.
     */
    def fireMongoDatabasesSelectionChanged(evt: VisorMongoDatabasesSelectionEvent) {
        // Set order is undefined, so listeners must not depend on being called in any particular
        // order.
        lsnrs foreach(_.onMongoDatabasesSelectionChanged(evt))
    }
}

/**
 * Databases selection listener.
 */
trait VisorMongoDatabasesSelectionListener {
    /**
     * Databases selection callback.
     *
     * @param evt Selection change event.
     */
    def onMongoDatabasesSelectionChanged(evt: VisorMongoDatabasesSelectionEvent)
}

/**
 * Databases selection event.
 */
trait VisorMongoDatabasesSelectionEvent {
    /** Selector that fired this event. */
    def source: VisorMongoDatabasesSelector

    /** Databases selected. */
    def databases: Seq[String]
}
