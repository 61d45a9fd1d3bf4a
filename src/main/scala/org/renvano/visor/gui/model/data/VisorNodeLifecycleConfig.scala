package org.renvano.visor.gui.model.data

/**
 * Data transfer object for node lifecycle configuration properties.
 */
trait VisorNodeLifecycleConfig extends Serializable {
    /** Lifecycle beans. */
    val lifecycleBeans: Array[String]

    /** Whether or not to use <tt>GridLifecycleEmailNotifier</tt> bean in addition to registered beans. */
    val lifecycleEmailNotification: Boolean 
}
