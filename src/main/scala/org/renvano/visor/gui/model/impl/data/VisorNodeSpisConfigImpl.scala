package org.renvano.visor.gui.model.impl.data

import java.beans.Introspector

import org.renvano.grid.GridConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorNodeSpisConfig

/**
 * SPIs of a node: each SPI's class name and the properties its getters give. The stand-in grid's
 * configuration holds a communication SPI only; the others are absent.
 */
@SerialVersionUID(0L)
case class VisorNodeSpisConfigImpl(
    @impl authenticationSpi: (String, IndexedSeq[(String, Any)]),
    @impl secureSessionSpi: (String, IndexedSeq[(String, Any)]),
    @impl discoverySpi: (String, IndexedSeq[(String, Any)]),
    @impl communicationSpi: (String, IndexedSeq[(String, Any)]),
    @impl eventStorageSpi: (String, IndexedSeq[(String, Any)]),
    @impl collisionSpi: (String, IndexedSeq[(String, Any)]),
    @impl deploymentSpi: (String, IndexedSeq[(String, Any)]),
    @impl checkpointSpi: Array[(String, IndexedSeq[(String, Any)])],
    @impl failoverSpi: Array[(String, IndexedSeq[(String, Any)])],
    @impl loadBalancingSpi: Array[(String, IndexedSeq[(String, Any)])],
    @impl swapSpaceSpi: (String, IndexedSeq[(String, Any)]),
    @impl indexingSpi: Array[(String, IndexedSeq[(String, Any)])]
) extends VisorNodeSpisConfig

/**
 * SPIs configuration companion.
 */
object VisorNodeSpisConfigImpl {
    /** Absent SPI. */
    private val NONE = ("n/a", IndexedSeq.empty[(String, Any)])

    /**
     * @param spi SPI, `null` if absent.
     * @return Its class name and its readable properties.
     */
    private def spiInfo(spi: AnyRef): (String, IndexedSeq[(String, Any)]) =
        if (spi == null)
            NONE
        else
            spi.getClass.getSimpleName -> Introspector.getBeanInfo(spi.getClass, classOf[Object]).
                getPropertyDescriptors.toIndexedSeq.filter(_.getReadMethod != null).
                map(p => p.getName -> (try p.getReadMethod.invoke(spi) catch { case e: Exception => null }))

    /**
     * @param c Node configuration.
     * @return Its SPIs.
     */
    def apply(c: GridConfiguration): VisorNodeSpisConfigImpl =
        VisorNodeSpisConfigImpl(NONE, NONE, NONE, spiInfo(c.getCommunicationSpi), NONE, NONE, NONE,
            Array.empty, Array.empty, Array.empty, NONE, Array.empty)
}
