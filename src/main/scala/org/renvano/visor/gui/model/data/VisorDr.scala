package org.renvano.visor.gui.model.data

/**
 * Interface for Visor data transfer object for data center replication metrics.
 */
trait VisorDr extends Serializable {
    /** Data center ID. */
    def id: Byte

    /** Sender hub input metrics. */
    def senderHubInMetrics: Option[Map[String, VisorDrSenderHubInMetrics]]
    /**
     * Aggregate counterpart of the map above. The trait does not tie the two Options together.
     */
    def aggregatedSenderHubInMetrics: Option[VisorDrSenderHubInMetrics]

    /** Sender hub output metrics. */
    def senderHubOutMetrics: Option[Map[Byte, VisorDrSenderHubOutMetrics]]
    /**
     * Aggregate counterpart of senderHubOutMetrics.
     */
    def aggregatedSenderHubOutMetrics: Option[VisorDrSenderHubOutMetrics]

    /** Receiver hub input metrics. */
    def receiverHubInMetrics: Option[Map[Byte, VisorDrReceiverHubInMetrics]]
    /**
     * Aggregate counterpart of receiverHubInMetrics.
     */
    def aggregatedReceiverHubInMetrics: Option[VisorDrReceiverHubInMetrics]

    /** Receiver hub output metrics. */
    def receiverHubOutMetrics: Option[VisorDrReceiverHubOutMetrics]
}
