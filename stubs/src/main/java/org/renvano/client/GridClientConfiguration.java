/* Stand-in for the grid client's configuration: the servers ("host:port") and the topology ping timing. */
package org.renvano.client;

import java.util.ArrayList;
import java.util.Collection;

public class GridClientConfiguration {
    private Collection<String> srvs = new ArrayList<>();

    private long pingInterval = 5000;

    private long pingTimeout = 7000;

    private Object cred;

    public Collection<String> getServers() {
        return srvs;
    }

    public void setServers(Collection<String> srvs) {
        this.srvs = new ArrayList<>(srvs);
    }

    /** @return Period of the client's topology refresh in milliseconds. */
    public long getPingInterval() {
        return pingInterval;
    }

    public void setPingInterval(long pingInterval) {
        this.pingInterval = pingInterval;
    }

    /** @return Socket read timeout of a topology call in milliseconds. */
    public long getPingTimeout() {
        return pingTimeout;
    }

    public void setPingTimeout(long pingTimeout) {
        this.pingTimeout = pingTimeout;
    }

    /** @return Credentials a node with security authenticates the client by. */
    public Object getCredentials() {
        return cred;
    }

    public void setCredentials(Object cred) {
        this.cred = cred;
    }
}
