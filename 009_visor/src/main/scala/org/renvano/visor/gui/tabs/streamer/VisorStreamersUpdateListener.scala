/*
 * Callbacks for streamer data and selection changes, where selection changes are handled as data
 * changes by default.
 */
package org.renvano.visor.gui.tabs.streamer

/**
 * Streamers update listener.
 */
trait VisorStreamersUpdateListener {
    /**
     * Streamers data update listener.
     *
     * @param streamers Streamer names.
     */
    def onStreamersDataChanged(streamers: Seq[String])

    /**
     * Streamer selection change listener.
     *
     * @param streamers Streamer names.
     */
    def onStreamersSelectionChanged(streamers: Seq[String]) {
        // Implementors that don't override this react to a selection change just as to a data
        // change.
        onStreamersDataChanged(streamers)
    }
}
