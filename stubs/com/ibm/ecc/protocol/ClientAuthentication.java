// Stand-in for the ECC update-service client (backed by a local update repository): the cause of an
// ECCException when the client's credentials were refused.
package com.ibm.ecc.protocol;

public class ClientAuthentication extends Exception {

    private static final long serialVersionUID = 1L;
}
