/*
 * Carries the CLI-specific values (product, minimum appliance version, payload file name, display
 * version) on top of TSAUpdateDetail, and every new instance starts with its abstract set to a
 * fixed description.
 */
package com.ibm.servicestation.update.lwi;

public class XCLIUpdateDetail extends TSAUpdateDetail {
    private static final String COPYRIGHT =
        "Example Confidential\n" +
        "Service Station Version 1 Release 1\n" +
        "(C) Copyright Example Corp. 2011";

    static final String XCLI_DESCRIPTION = "XIV Storage Manager Client (used for discovery)";

    private String _product = null;
    private String _minAppVersion = null;
    /**
     * UpdateXCLI fills this from the component file whose id is "xcli_payload"; it stays null when
     * no such file is listed.
     */
    private String _payloadFilename = null;
    private String _displayVersion = null;

    /**
     * Instances start with every added field null; UpdateXCLI fills them from the component list
     * and the order metadata.
     */
    public XCLIUpdateDetail() {
        super();

        setAbstract(XCLI_DESCRIPTION);
    }

    public String getProduct() {
        return _product;
    }

    public String getMinAppVersion() {
        return _minAppVersion;
    }

    public String getPayloadFilename() {
        return _payloadFilename;
    }

    public String getDisplayVersion() {
        return _displayVersion;
    }

    public void setProduct(String product) {
        _product = product;
    }

    public void setMinAppVersion(String version) {
        _minAppVersion = version;
    }

    public void setPayloadFilename(String filename) {
        _payloadFilename = filename;
    }

    public void setDisplayVersion(String version) {
        _displayVersion = version;
    }

}
