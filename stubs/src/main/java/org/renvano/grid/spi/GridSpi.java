/* Stand-in for the grid kernel's service provider interface base. */
package org.renvano.grid.spi;

public interface GridSpi {
    public String getName();

    /** Starts the SPI on the node of this grid name. */
    public void spiStart(String gridName) throws org.renvano.grid.GridException;

    public void spiStop() throws org.renvano.grid.GridException;
}
