/* Stand-in for the grid kernel's DR handshake response (kernel DR message). */
package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.Serializable;
import org.renvano.grid.GridException;

public class GridDrExternalHandshakeResponse implements Serializable {
    private final String protoVer;
    private final String marshClsName;
    private final String err;

    public GridDrExternalHandshakeResponse(String protoVer, String marshClsName, String err) {
        this.protoVer = protoVer;
        this.marshClsName = marshClsName;
        this.err = err;
    }

    public String protocolVersion() { return protoVer; }

    public String marshallerClassName() { return marshClsName; }

    /** @return Error the receiver hub refused the handshake with, or {@code null}. */
    public Throwable error() { return err != null ? new GridException(err) : null; }

    @Override public String toString() {
        return "GridDrExternalHandshakeResponse [protoVer=" + protoVer + ", err=" + err + ']';
    }
}
