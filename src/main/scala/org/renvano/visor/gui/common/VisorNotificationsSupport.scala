package org.renvano.visor.gui.common

import scala.collection.concurrent.TrieMap

import org.renvano.visor.concurrent.VisorExecutors
import org.renvano.visor.utils.VisorDebug

/**
 * Visor listeners trait.
 */
trait VisorNotificationsSupport {
    /** Type alias for listener. */
    type Listener = () => Unit

    /** Listeners map. */
    private val lsnrMap = TrieMap.empty[AnyRef, Listener]

    /**
     * @return Notifier thread name.
     */
    protected def notifierThreadName: String

    // Listeners notifier.
    private[this] lazy val lsnrNotifier= VisorExecutors.newSingleThreadExecutor(notifierThreadName)

    /**
     * Adds listener.
     *
     * @param lsnrKey Listener key.
     * @param f Listener.
     */
    def addListener(lsnrKey: AnyRef, f: Listener) {
        assert(lsnrKey != null)
        assert(f != null)

        // put has already replaced the old listener. The assertion fires only when assertions are
        // enabled.
        lsnrMap.put(lsnrKey, f).foreach(_ => assert(false, "Duplicate listener for: " + lsnrKey))
    }

    /**
     * Remove listener.
     *
     * @param grpKey Listener key.
     */
    def removeListener(grpKey: AnyRef) {
        assert(grpKey != null)

        lsnrMap.remove(grpKey)
    }

    /**
     * Notify listeners.
     */
    protected def notifyListeners() {
        // Listeners run on the single notifier thread, so callers never block and passes run in
        // submission order.
        lsnrNotifier.spawn(() => {
            // Iterates a TrieMap snapshot, so adding or removing listeners mid-pass does not
            // disturb this pass.
            lsnrMap.valuesIterator.foreach(f =>
                try {
                    f()
                }
                catch {
                    // A failing listener neither stops the rest nor kills the notifier thread.
                    case e: Throwable => VisorDebug.printStackTrace(e)
                }
            )
        })
    }
}
