package com.ibm.servicestation.update.detail;

/**
 * Storage Manager CLI update record. It adds the product, the version constraints, a display
 * version and four filenames: tar, client, esm and runtime rpm.
 */
public class SMCLIUpdateDetail extends TSAUpdateDetail {
	
	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor Inc. 2011, 2022";

	static final String SMCLI_DESCRIPTION = "Storage Manager Client (used for discovery)";
	
	private String _product = null;
	private String _minAppVersion = null;
	private String _minAppInteroperateVersion = null;
	/**
	 * Each filename stays null until it is set. The setters store the value as given and do not
	 * check that the file exists.
	 */
	private String _tarFilename = null;
	private String _clientFilename = null;
	private String _esmFilename = null;
	private String _runtimeFilename = null;
	private String _displayVersion = null;
	
	/**
	 * Constructor with no arguments.
	 */
	public SMCLIUpdateDetail() {
		// Every instance made through this constructor starts with SMCLI_DESCRIPTION as its
		// abstract.
		setAbstract(SMCLI_DESCRIPTION);
	}

	/**
	 * Returns the product name.
	 * @return The product name
	 */
	public String getProduct() {
		return _product;
	}
	
	/**
	 * Returns the minimum appliance version required
	 * for this update.
	 */
	public String getMinAppVersion() {
		return _minAppVersion;
	}
	
	/**
	 * Returns the minimum appliance version interoperated
	 * with this update.
	 */
	public String getMinAppInteroperateVersion() {
		return _minAppInteroperateVersion;
	}
	
	/**
	 * Returns the SMCLI tar filename.
	 * @return The SMCLI tar filename
	 */
	public String getTarFilename() {
		return _tarFilename;
	}
	
	/**
	 * Returns the SMCLI client rpm filename.
	 * @return The SMCLI client rpm filename
	 */
	public String getClientFilename() {
		return _clientFilename;
	}
	
	/**
	 * Returns the SMCLI esm rpm filename.
	 * @return The SMCLI esm rpm filename
	 */
	public String getEsmFilename() {
		return _esmFilename;
	}
	
	/**
	 * Returns the SMCLI runtime rpm filename.
	 * @return The SMCLI runtime rpm filename
	 */
	public String getRuntimeFilename() {
		return _runtimeFilename;
	}

	/**
	 * Returns the display version string.
	 * @return The display version string
	 */
	public String getDisplayVersion() {
		// Held apart from any version kept by the superclass. Only setDisplayVersion changes it.
		return _displayVersion;
	}
	
	/**
	 * Sets the product name.
	 * @param product The product name
	 */
	public void setProduct(String product) {
		_product = product;
	}
	
	/**
	 * Sets the minimum appliance version required
	 * for this update.
	 */
	public void setMinAppVersion(String version) {
		_minAppVersion = version;
	}
	
	/**
	 * Sets the minimum appliance version interoperated
	 * with this update.
	 */
	public void setMinAppInteroperateVersion(String version) {
		_minAppInteroperateVersion = version;
	}
	
	/**
	 * Sets the SMCLI tar filename.
	 * @param filename The SMCLI tar filename
	 */
	public void setTarFilename(String filename) {
		_tarFilename = filename;
	}
	
	/**
	 * Sets the SMCLI client rpm filename.
	 * @param filename The SMCLI client filename
	 */
	public void setClientFilename(String filename) {
		_clientFilename = filename;
	}
	
	/**
	 * Sets the SMCLI esm rpm filename.
	 * @param filename The SMCLI esm rpm filename
	 */
	public void setEsmFilename(String filename) {
		_esmFilename = filename;
	}
	
	/**
	 * Sets the SMCLI runtime rpm filename.
	 * @param filename The SMCLI runtime rpm filename
	 */
	public void setRuntimeFilename(String filename) {
		_runtimeFilename = filename;
	}

	/**
	 * Sets the display version string.
	 * @param version The display version string
	 */
	public void setDisplayVersion(String version) {
		_displayVersion = version;
	}
}
