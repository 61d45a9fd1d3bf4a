/* Stand-in for the grid kernel's DR handshake request, the first message of a sender hub connection (kernel DR message). */
package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.Serializable;

public class GridDrExternalHandshakeRequest implements Serializable {
    private final byte dataCenterId;
    private final String protoVer;
    private final String marshClsName;

    public GridDrExternalHandshakeRequest(byte dataCenterId, String protoVer, String marshClsName) {
        this.dataCenterId = dataCenterId;
        this.protoVer = protoVer;
        this.marshClsName = marshClsName;
    }

    public byte dataCenterId() { return dataCenterId; }

    public String protocolVersion() { return protoVer; }

    public String marshallerClassName() { return marshClsName; }

    @Override public String toString() {
        return "GridDrExternalHandshakeRequest [dataCenterId=" + dataCenterId + ", protoVer=" + protoVer + ']';
    }
}
