// Stand-in for the ECC update-service client (backed by a local update repository): the download
// transports. The local repository copies files whatever the transport.
package com.ibm.ecc.protocol;

public enum Transport {
    DDPS,
    HTTPS
}
