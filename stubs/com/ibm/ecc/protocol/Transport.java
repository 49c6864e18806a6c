// Stand-in for the ECC update-service client (backed by a local update repository): the download
// transports. A transport named by the failingTransports setting fails (UpdateOrderContext).
package com.ibm.ecc.protocol;

public enum Transport {
    DDPS,
    HTTPS
}
