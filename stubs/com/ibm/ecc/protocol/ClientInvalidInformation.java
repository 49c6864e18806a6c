// Stand-in for the ECC update-service client (backed by a local update repository): the cause of an
// ECCException when the server does not know the client's information (e.g. its product).
package com.ibm.ecc.protocol;

public class ClientInvalidInformation extends Exception {

    private static final long serialVersionUID = 1L;
}
