package com.ibm.servicestation.update.detail;

/**
 * DB2 update record. It adds installation data (zip file, install command, success string), a
 * product name, a display version and version constraints.
 */
public class DB2UpdateDetail extends TSAUpdateDetail {
	
	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor Inc. 2011, 2022";

	static final String DB2_DESCRIPTION = "DB2";
	
	private String _product = null;
	private String _minAppVersion = null;
	private String _minAppInteroperateVersion = null;
	private String _appliesToVersionPrefix = null;
	/**
	 * All of these fields start null. Nothing here checks that a zip filename or install command
	 * was set before it is read.
	 */
	private String _zipFilename = null;
	private String _installSuccessString = null;
	private String _installCmd = null;
	private String _displayVersion = null;
	
	/**
	 * Constructor with no arguments.
	 */
	public DB2UpdateDetail() {
		// Every instance made through this constructor starts with DB2_DESCRIPTION as its
		// abstract, so callers need not set one.
		setAbstract(DB2_DESCRIPTION);
	}

	/**
	 * Returns the product name.
	 * @return the product name
	 */
	public String getProduct() {
		return _product;
	}
	
	/**
	 * Returns the minimum appliance version.
	 * @return the minimum appliance version
	 */
	public String getMinAppVersion() {
		return _minAppVersion;
	}
	
	/**
	 * Returns the minimum interoperating appliance version.
	 * @return the minimum interoperating appliance version
	 */
	public String getMinAppInteroperateVersion() {
		return _minAppInteroperateVersion;
	}
	
	/**
	 * Returns the version of the appliance that this update can be applied to.
	 * @return The version of the appliance that this update can be applied to.
	 */
	public String getAppliesToVersionPrefix() {
		return _appliesToVersionPrefix;
	}
	
	/**
	 * Returns the zip filename.
	 * @return the zip filename
	 */
	public String getZipFilename() {
		return _zipFilename;
	}
	
	/**
	 * Returns the install command.
	 * @return the install command
	 */
	public String getInstallCmd() {
		return _installCmd;
	}
	
	/**
	 * Returns the install completed successfully string.
	 */
	public String getInstallSuccessString() {
		// Null until setInstallSuccessString is called. The string is returned exactly as it was
		// stored.
		return _installSuccessString;
	}
	
	/**
	 * Returns the display version string.
	 * @return the display version string
	 */
	public String getDisplayVersion() {
		return _displayVersion;
	}
	
	/**
	 * Sets the product name
	 */
	public void setProduct(String product) {
		_product = product;
	}
	
	/**
	 * Sets the minimum appliance version.
	 */
	public void setMinAppVersion(String version) {
		_minAppVersion = version;
	}
	
	/**
	 * Sets the minimum interoperating appliance version.
	 */
	public void setMinAppInteroperateVersion(String version) {
		_minAppInteroperateVersion = version;
	}
	
	/**
	 * Sets the version of the appliance that this update can be applied to.
	 */
	public void setAppliesToVersionPrefix(String version) {
		// The prefix is stored as given, with no check of its format.
		_appliesToVersionPrefix = version;
	}
	
	/**
	 * Sets the zip filename.
	 * @param filename The zip filename
	 */
	public void setZipFilename(String filename) {
		_zipFilename = filename;
	}
	
	/**
	 * Sets the install command.
	 * @param cmd The install command
	 */
	public void setInstallCmd(String cmd) {
		_installCmd = cmd;
	}
	
	/**
	 * Sets the install completed successfully string.
	 * @param installSuccessString The install completed successfully string.
	 */
	public void setInstallSuccessString(String installSuccessString) {
		_installSuccessString = installSuccessString;
	}
	
	/**
	 * Sets the display version string.
	 * @param version The display version string
	 */
	public void setDisplayVersion(String version) {
		_displayVersion = version;
	}
}
