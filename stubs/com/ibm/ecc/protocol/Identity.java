// Stand-in for the ECC update-service client (backed by a local update repository): the identity of
// the subject or the submitter of an update order.
package com.ibm.ecc.protocol;

public class Identity {

    private String name;
    private String product;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
