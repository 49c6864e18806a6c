/*
 * Holds the settings of one XCLI update on top of the shared TSAUpdateDetail fields: a product,
 * two minimum version strings, a payload file name and a display version. The constructor fixes
 * the abstract to the XCLI description. The other properties start null and are set and read back
 * unchanged through plain accessors, with no checks.
 */
package com.ibm.servicestation.update.detail;

public class XCLIUpdateDetail extends TSAUpdateDetail {
	
	static final String COPYRIGHT= 
			"Example Vendor Confidential\n"+
		    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
		    "(C) Copyright Example Vendor 2011, 2022";

	static final String XCLI_DESCRIPTION= "XIV Storage Manager Client (used for discovery)";
	
	private String _product = null;
	private String _minAppVersion = null;
	private String _minAppInteroperateVersion = null;
	private String _payloadFilename = null;
	private String _displayVersion = null;
	
	public XCLIUpdateDetail() {
		super();
		// The base constructor leaves the abstract null, so this call gives every new detail its
		// description before any setter runs.
		super.setAbstract(XCLI_DESCRIPTION);
	}
	
	public String getProduct() { return _product; }
	public String getMinAppVersion() { return _minAppVersion; }
	public String getMinAppInteroperateVersion() { return _minAppInteroperateVersion; }
	public String getPayloadFilename() { return _payloadFilename; }
	public String getDisplayVersion() { return _displayVersion; }
	

	public void setProduct(String product) { _product = product; }
	public void setMinAppVersion(String version) { _minAppVersion = version; }
	public void setMinAppInteroperateVersion(String version) { _minAppInteroperateVersion = version; }
	public void setPayloadFilename(String filename) { _payloadFilename = filename; }
	public void setDisplayVersion(String version) { _displayVersion = version; }
	
}
