// Stand-in for the ECC update-service client (backed by a local update repository): credentials
// added to an update order (a key, or a user name and password, for an authority).
package com.ibm.ecc.protocol;

public class Credentials {

    private String authority;
    private byte[] key;
    private String username;
    private String password;

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
