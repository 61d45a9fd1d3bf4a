package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorNodeLifecycleConfig

import org.renvano.visor.utils.VisorConverter._

/**
 * Data transfer object for node lifecycle configuration properties.
 */
@SerialVersionUID(0L)
case class VisorNodeLifecycleConfigImpl(@transient c: GridConfiguration) extends VisorNodeLifecycleConfig {
    // c is transient and not serialized, so every property is copied into a field here. After
    // deserialization c is null and this check does not run again.
    assert(c != null)

    /** Lifecycle beans. */
    @impl val lifecycleBeans: Array[String] = compactArray(c.getLifecycleBeans, null)

    /** Lifecycle email notification. */
    @impl val lifecycleEmailNotification: Boolean = c.isLifeCycleEmailNotification
}
