// Stand-in for the ECC update-service client (backed by a local update repository): the message
// id of an ECCException.
package com.ibm.ecc.common;

public class ECCMessage {

    private final int id;

    ECCMessage(int id) {
        this.id = id;
    }

    public String getId() {
        return String.valueOf(id);
    }

    public int getIdAsInt() {
        return id;
    }
}
