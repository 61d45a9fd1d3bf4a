/*
 * Lets a component broadcast changes in the selected MongoDB database names to registered
 * listeners. The selector trait keeps the listener set, and the event carries the firing selector
 * and the selected names. Listeners get each event through their one callback, and there is no
 * separate initialisation step, so firing with no listeners does nothing.
 */
package org.renvano.visor.gui.tabs.mongo

/**
 * `MongoDatabase` selection support.
 */
trait VisorMongoDatabasesSelector {
    /**
     * Holds an immutable Set in a volatile var: adding or removing a listener builds a new set and
     * reassigns it, and adding the same listener twice still registers it only once.
     */
    @volatile private var lsnrs = Set.empty[VisorMongoDatabasesSelectionListener]

    /**
     * Adds given MongoDatabases selection listener.
     *
     * @param lsnr MongoDatabases selection listener to add.
     */
    def addMongoDatabasesListener(lsnr: VisorMongoDatabasesSelectionListener) {
        lsnrs += lsnr
    }

    /**
     * Removes given MongoDatabases selection listener.
     *
     * @param lsnr MongoDatabases selection listener to remove.
     */
    def removeMongoDatabasesListener(lsnr: VisorMongoDatabasesSelectionListener) {
        lsnrs -= lsnr
    }

    /**
     * Fires MongoDatabases selection change event.
     *
     * @param evt MongoDatabases selection change event.
     */
    def fireMongoDatabasesSelectionChanged(evt: VisorMongoDatabasesSelectionEvent) {
        // Iterates the set as read at call time, so listeners added or removed by a callback take
        // effect only from the next event.
        lsnrs.foreach(_.onMongoDatabasesSelectionChanged(evt))
    }
}

/**
 * MongoDatabases selection change event.
 */
trait VisorMongoDatabasesSelectionEvent {
    /** Selector that fired this event. */
    def source: VisorMongoDatabasesSelector

    /** Selected database names. */
    def databases: Seq[String]
}

/**
 * MongoDatabases selection listener.
 */
trait VisorMongoDatabasesSelectionListener {
    /**
     * Callback for MongoDatabases selection change.
     *
     * @param evt MongoDatabases selection change event.
     */
    def onMongoDatabasesSelectionChanged(evt: VisorMongoDatabasesSelectionEvent)
}
