/*
 * Holds the settings of one TADDM update as plain string properties on top of the shared
 * TSAUpdateDetail fields. The constructor fixes the abstract to the TADDM description. Callers
 * then fill in the product, version strings, zip name and parent directory, log name, install
 * command and success string through the setters. No property is checked or derived: each getter
 * returns exactly what its setter last stored, or null if it was never set.
 */
package com.ibm.servicestation.update.detail;

/**
 *   Update detail for Tivoli Application Dependency Discovery Manager.
 */
public class TADDMUpdateDetail extends TSAUpdateDetail {
	
	static final String COPYRIGHT= 
			"Example Vendor Confidential\n"+
		    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
		    "(C) Copyright Example Vendor 2011, 2022";

	static final String TADDM_DESCRIPTION= "Tivoli Application Dependency Discovery Manager";
	
	/**
	 * All ten properties start null, and no setter rejects null or empty values, so code reading a
	 * partly filled detail has to handle null itself.
	 */
	private String _product = null;
	private String _minAppVersion = null;
	private String _minAppInteroperateVersion = null;
	private String _appliesToVersionPrefix = null;
	private String _zipFilename = null;
	private String _logFilename = null;
	private String _installSuccessString = null;
	private String _installCmd = null;
	private String _zipParentDir = null;
	private String _displayVersion = null;
	
	public TADDMUpdateDetail() {
		super();
		// The base no-arg constructor leaves the abstract null, so this call gives every new
		// detail its description. A later setAbstract call can still replace it.
		super.setAbstract(TADDM_DESCRIPTION);
	}
	
	public String getProduct() { return _product; }
	public String getMinAppVersion() { return _minAppVersion; }
	public String getMinAppInteroperateVersion() { return _minAppInteroperateVersion; }
	public String getAppliesToVersionPrefix() { return _appliesToVersionPrefix; }
	public String getZipFilename() { return _zipFilename; }
	public String getLogFilename() { return _logFilename; }
	public String getInstallCmd() { return _installCmd; }
	public String getInstallSuccessString() { return _installSuccessString; }
	public String getDisplayVersion() { return _displayVersion; }
	public String getZipParentDir() { return _zipParentDir; }
	

	public void setProduct(String product) { _product = product; }
	public void setMinAppVersion(String version) { _minAppVersion = version; }
	public void setMinAppInteroperateVersion(String version) { _minAppInteroperateVersion = version; }
	public void setAppliesToVersionPrefix(String version) { _appliesToVersionPrefix = version; }
	public void setZipFilename(String filename) {_zipFilename = filename; }
	public void setLogFilename(String filename) {_logFilename = filename; }
	public void setInstallCmd(String installCmd) { _installCmd = installCmd; }
	public void setInstallSuccessString(String installSuccessString) { _installSuccessString = installSuccessString; }
	public void setDisplayVersion(String version) { _displayVersion = version; }
	public void setZipParentDir(String parentDir) { _zipParentDir = parentDir; }
	
}
