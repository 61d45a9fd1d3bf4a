/* Stand-in for the grid kernel's service provider interface base. */
package org.renvano.grid.spi;

public interface GridSpi {
    public String getName();
}
