// Stand-in for the ECC update-service client (backed by a local update repository): how an order's
// updates are delivered.
package com.ibm.ecc.protocol.updateorder;

import com.ibm.ecc.protocol.DataPortPreference;

public class DeliveryPreference {

    private DataPortPreference dataPortPreference;

    public void setDataPortPreference(DataPortPreference dataPortPreference) {
        this.dataPortPreference = dataPortPreference;
    }

    public DataPortPreference getDataPortPreference() {
        return dataPortPreference;
    }
}
