// Stand-in for the ECC update-service client (backed by a local update repository): one update that
// an order's update id expanded to (the update itself or one that supersedes it).
package com.ibm.ecc.protocol.updateorder;

public class UpdateIdExpansionDetail {

    private final String updateId;
    private final UpdateMetaData[] metaData;

    public UpdateIdExpansionDetail(String updateId, UpdateMetaData[] metaData) {
        this.updateId = updateId;
        this.metaData = metaData;
    }

    public String getUpdateId() {
        return updateId;
    }

    public UpdateMetaData[] getMetaData() {
        return metaData;
    }

    /** Always null: the local repository reports its errors as ECCException from orderUpdates. */
    public Object getError() {
        return null;
    }
}
