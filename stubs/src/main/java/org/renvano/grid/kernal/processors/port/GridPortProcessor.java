/* Stand-in for the grid kernel's port processor: the ports the node's components listen on (kernel API). */
package org.renvano.grid.kernal.processors.port;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.renvano.grid.spi.GridPortProtocol;

public class GridPortProcessor {
    private final Collection<Object[]> ports = new ArrayList<>();

    public synchronized void registerPort(int port, GridPortProtocol proto, Class<?> cls) {
        ports.add(new Object[] {port, proto, cls});
    }

    public synchronized void deregisterPorts(Class<?> cls) {
        for (Iterator<Object[]> it = ports.iterator(); it.hasNext(); )
            if (it.next()[2] == cls)
                it.remove();
    }

    /** @return Registered ports as "port/PROTO". */
    public synchronized Collection<String> ports() {
        Collection<String> res = new ArrayList<>();
        for (Object[] p : ports)
            res.add(p[0] + "/" + p[1]);
        return res;
    }
}
