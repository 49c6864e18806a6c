// Stand-in for the ECC update-service client (backed by a local update repository): credentials
// added to an update order (a key, or a user name and password, for an authority).
package com.ibm.ecc.protocol;

public class Credentials {

    private String authority;
    private byte[] key;
    private String username;
    private String password;

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
