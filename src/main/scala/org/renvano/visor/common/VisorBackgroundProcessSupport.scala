package org.renvano.visor.common

/**
 * ==Overview==
 * Provides support for background processes:
 *
 * - ability to report progress of background task to an assigned progress UI
 */
trait VisorBackgroundProcessSupport {
    /** Current progress UI, if assigned. */
    private[this] var progress: Option[VisorBackgroundProcessUI] = None

    /**
     * @return Maximum progress value of background process.
     */
    def maxProgressValue(): Int

    /**
     * Assigns progress and initializes it.
     *
     * @param progress Progress to set.
     */
    def setProgress(progress: VisorBackgroundProcessUI) {
        // Stored before init so the progress UI is already assigned by the time init runs.
        this.progress = Some(progress)

        progress.init(maxProgressValue())
    }

    /**
     * Adds `delta` to the progress.
     *
     * @param delta Optional progress increment delta (equals to 1 by default).
     * @param failed Whether progress making is failed or ok.
     */
    def incrementProgress(delta: Int = 1, failed: Boolean = false) {
        // Does nothing until setProgress has assigned a progress UI.
        progress.foreach(_.doStep(delta, failed))
    }
}
