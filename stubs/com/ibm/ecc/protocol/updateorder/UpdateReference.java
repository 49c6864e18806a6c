// Stand-in for the ECC update-service client (backed by a local update repository): a reference to
// an update by its id.
package com.ibm.ecc.protocol.updateorder;

public class UpdateReference {

    private final String updateId;

    public UpdateReference(String updateId) {
        this.updateId = updateId;
    }

    public String getUpdateId() {
        return updateId;
    }
}
