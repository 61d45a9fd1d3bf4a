/*
 * Callback trait whose single abstract method receives a sequence of name strings.
 */
package org.renvano.visor.gui.tabs.streamer

trait VisorStreamersUpdateListener {
    /**
     * Procedure syntax (no "=" or result type) gives this method a Unit result.
     */
    def filterByStreamerNames(streamers: Seq[String])
}
