package org.renvano.visor.gui.model.data

/**
 * DR data projection.
 */
trait VisorDr extends Serializable {
    /** Data center ID. */
    def id: Byte

    /** Sender hub IN metrics. */
    def senderHubInMetrics: Option[Map[String, VisorDrSenderHubInMetrics]]

    /** Aggregated sender hub IN metrics. */
    def aggregatedSenderHubInMetrics: Option[VisorDrSenderHubInMetrics]

    /** Sender hub OUT metrics. */
    def senderHubOutMetrics: Option[Map[Byte, VisorDrSenderHubOutMetrics]]

    /** Aggregated sender hub OUT metrics. */
    def aggregatedSenderHubOutMetrics: Option[VisorDrSenderHubOutMetrics]

    /** Receiver hub IN metrics. */
    def receiverHubInMetrics: Option[Map[Byte, VisorDrReceiverHubInMetrics]]

    /** Aggregated receiver hub IN metrics. */
    def aggregatedReceiverHubInMetrics: Option[VisorDrReceiverHubInMetrics]

    /** Receiver hub OUT metrics. */
    def receiverHubOutMetrics: Option[VisorDrReceiverHubOutMetrics]
}
