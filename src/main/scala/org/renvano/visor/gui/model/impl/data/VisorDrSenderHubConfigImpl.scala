package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorDrSenderHubConfig, VisorDrSenderHubConnectionConfig}

/**
 * Configuration of a DR sender hub, as the node's configuration gives it.
 */
@SerialVersionUID(0L)
case class VisorDrSenderHubConfigImpl(
    @impl connectionConfiguration: Seq[VisorDrSenderHubConnectionConfig],
    @impl maxFailedConnectAttempts: Int,
    @impl maxErrors: Int,
    @impl healthCheckFrequency: Long,
    @impl systemRequestTimeout: Long,
    @impl readTimeout: Long,
    @impl maxQueueSize: Int,
    @impl reconnectOnFailureTimeout: Long,
    @impl cacheNames: Seq[String]
) extends VisorDrSenderHubConfig

/**
 * Sender hub configuration companion.
 */
object VisorDrSenderHubConfigImpl {
    /**
     * @param c Sender hub configuration, `null` if the node is no sender hub.
     * @return Its Visor form, `None` for no sender hub.
     */
    def toOption(c: GridDrSenderHubConfiguration): Option[VisorDrSenderHubConfig] =
        Option(c).map(c => VisorDrSenderHubConfigImpl(
            Option(c.getConnectionConfiguration).map(_.toSeq).getOrElse(Seq.empty).
                map(VisorDrSenderHubConnectionConfigImpl(_)),
            c.getMaxFailedConnectAttempts,
            c.getMaxErrors,
            c.getHealthCheckFrequency,
            c.getSystemRequestTimeout,
            c.getReadTimeout,
            c.getMaxQueueSize,
            c.getReconnectOnFailureTimeout,
            Option(c.getCacheNames).map(_.toSeq).getOrElse(Seq.empty)
        ))
}
