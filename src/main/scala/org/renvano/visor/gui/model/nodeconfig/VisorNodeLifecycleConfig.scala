package org.renvano.visor.gui.model.nodeconfig

/**
 * Lifecycle related configuration properties.
 */
trait VisorNodeLifecycleConfig extends Serializable {
    /** Array of lifecycle beans configuration properties. */
    def lifecycleBeans: Array[String]

    /**
     * Whether to send an email on node startup and shutdown
     * if emails configured in given configuration.
     */
    def lifecycleEmailNotification: Boolean
}
