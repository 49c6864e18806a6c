// Stand-in for the ECC update-service client (backed by a local update repository): which updates of
// a supersedes chain an order returns.
package com.ibm.ecc.protocol.updateorder;

public enum SelectSupersedes {
    allSuperseding,
    lastSupersedingOnly
}
