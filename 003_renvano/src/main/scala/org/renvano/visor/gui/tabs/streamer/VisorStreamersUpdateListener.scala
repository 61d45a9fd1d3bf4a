package org.renvano.visor.gui.tabs.streamer

/**
 * Listener to handle streamer selection.
 */
trait VisorStreamersUpdateListener {
    /**
     * Streamer selection listener.
     *
     * @param streamers Selected streamers.
     */
    def onStreamersSelectionChanged(streamers: Seq[String])
}
