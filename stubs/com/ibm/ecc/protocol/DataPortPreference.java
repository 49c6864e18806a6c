// Stand-in for the ECC update-service client (backed by a local update repository): the transports
// a download may use.
package com.ibm.ecc.protocol;

public class DataPortPreference {

    private Transport[] transport;

    public void setTransport(Transport[] transport) {
        this.transport = transport;
    }

    public Transport[] getTransport() {
        return transport;
    }
}
