// Stand-in for the ECC update-service client (backed by a local update repository): the error it
// raises, carrying a message id (3000 = update not found).
package com.ibm.ecc.common;

public class ECCException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ECCMessage eccMessage;

    public ECCException(int id, String message) {
        super(message);
        eccMessage = new ECCMessage(id);
    }

    public ECCException(int id, String message, Throwable cause) {
        super(message, cause);
        eccMessage = new ECCMessage(id);
    }

    public ECCMessage getECCMessage() {
        return eccMessage;
    }
}
