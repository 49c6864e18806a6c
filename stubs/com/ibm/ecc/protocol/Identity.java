// Stand-in for the ECC update-service client (backed by a local update repository): the identity of
// the subject or the submitter of an update order.
package com.ibm.ecc.protocol;

public class Identity {

    private String name;
    private String product;
    private String version;

    public void setName(String name) {
        this.name = name;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
