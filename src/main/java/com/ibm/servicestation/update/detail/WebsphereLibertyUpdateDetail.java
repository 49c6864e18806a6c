/*
 * Holds the settings of one WebSphere Liberty update on top of the shared TSAUpdateDetail fields.
 * Unlike the TADDM and XCLI details, it carries two zip names, a base and a repo, plus a second
 * update id. It also keeps the install command as an ordered list of strings instead of a single
 * string. The constructor fixes the abstract to the Liberty description, and every other property
 * is set and read back unchanged through plain accessors.
 */
package com.ibm.servicestation.update.detail;

import java.util.ArrayList;

/**
 *   Update detail for WebSphere Liberty; the install command is a list of commands.
 */
public class WebsphereLibertyUpdateDetail extends TSAUpdateDetail {
	
	static final String COPYRIGHT= 
			"Example Vendor Confidential\n"+
		    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
		    "(C) Copyright Example Vendor 2011, 2022";
	static final String WEBSPHERELIBERTY_DESCRIPTION= "IBM WebSphere Liberty Profile";
	
	private String _product = null;
	private String _minAppVersion = null;
	private String _minAppInteroperateVersion = null;
	private String _appliesToVersionPrefix = null;
	private String _zipFilenameBase = null;
	private String _zipFilenameRepo = null;
	private String _logFilename = null;
	private String _installSuccessString = null;
	private String _updateId2 = null;
	/**
	 * Unlike the string properties, which start null, this starts as an empty list, so a detail
	 * whose command was never set yields an empty list. Passing null to setInstallCmd makes it
	 * null.
	 */
	private ArrayList<String> _installCmd = new ArrayList<String>();
	private String _displayVersion = null;
	
	public WebsphereLibertyUpdateDetail() {
		super();
		// The base constructor leaves the abstract null, so this sets the description before any
		// setter runs.
		super.setAbstract(WEBSPHERELIBERTY_DESCRIPTION);
	}
	
	public String getProduct() { return _product; }
	public String getMinAppVersion() { return _minAppVersion; }
	public String getMinAppInteroperateVersion() { return _minAppInteroperateVersion; }
	public String getAppliesToVersionPrefix() { return _appliesToVersionPrefix; }
	public String getZipFilenameBase() { return _zipFilenameBase; }
	public String getZipFilenameRepo() { return _zipFilenameRepo; }
	public String getLogFilename() { return _logFilename; }
	/**
	 * Returns the stored list itself, so adding to or clearing the result changes this detail's
	 * command list.
	 */
	public ArrayList<String> getInstallCmd() { return _installCmd; }
	public String getInstallSuccessString() { return _installSuccessString; }
	public String getDisplayVersion() { return _displayVersion; }
	public String getUpdateId2() { return _updateId2; }
	

	public void setProduct(String product) { _product = product; }
	public void setMinAppVersion(String version) { _minAppVersion = version; }
	public void setMinAppInteroperateVersion(String version) { _minAppInteroperateVersion = version; }
	public void setAppliesToVersionPrefix(String version) { _appliesToVersionPrefix = version; }
	public void setZipFilenameBase(String filename) { _zipFilenameBase = filename; }
	public void setZipFilenameRepo(String filename) { _zipFilenameRepo = filename; }
	public void setLogFilename(String filename) { _logFilename = filename; }
	/**
	 * Replaces the default list with the caller's list by reference, so the caller's later edits
	 * show through getInstallCmd.
	 */
	public void setInstallCmd(ArrayList<String> cmdList) { _installCmd = cmdList; }
	public void setInstallSuccessString(String installSuccessString) { _installSuccessString = installSuccessString; }
	public void setDisplayVersion(String version) { _displayVersion = version; }
	public void setUpdateId2(String updateId2) { _updateId2 = updateId2; }
}
