/*
 * Stand-in for the grid kernel's TCP communication SPI, as a configuration a node may give: the
 * stand-in's nodes of one JVM talk in memory, so its settings are only shown.
 */
package org.renvano.grid.spi.communication.tcp;

import java.io.Serializable;

/**
 * TCP communication SPI settings.
 */
public class GridTcpCommunicationSpi implements Serializable {
    private String locAddr;

    private int locPort = 47100;

    public String getLocalAddress() {
        return locAddr;
    }

    public void setLocalAddress(String locAddr) {
        this.locAddr = locAddr;
    }

    public int getLocalPort() {
        return locPort;
    }

    public void setLocalPort(int locPort) {
        this.locPort = locPort;
    }
}
