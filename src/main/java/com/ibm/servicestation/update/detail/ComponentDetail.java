package com.ibm.servicestation.update.detail;

import com.ibm.servicestation.updatebase.ReadmeGroupDetail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One component entry: identity, version constraints, the files it lists and its readme groups.
 * The Tag constants name the fields, and the COMPONENT_NAME constants are fixed component names.
 */
public class ComponentDetail {
	
	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor Inc. 2011, 2022";
	
	public static final String ComponentTag = "component";
	public static final String NameTag = "name";
	public static final String ProductNameTag = "productName";
	public static final String VersionTag = "version";
	public static final String UpdateIdTag = "updateId";
	public static final String UpdateId2Tag = "updateId2";
	public static final String FileTag = "file";
	public static final String CmdTag = "cmd";
	public static final String FileIdTag = "id";
	/**
	 * Same string as NameTag, so comparing by value alone cannot tell a file name from a component
	 * name.
	 */
	public static final String FileNameTag = "name";
	public static final String MinAppVersionTag = "minAppVersion";
	public static final String MinAppInteroperateVersionTag = "minAppInteroperateVersion";
	public static final String AppliesToVersionPrefixTag = "appliesToVersionPrefix";
	public static final String EnhancementsTag = "enhancement";
	public static final String GroupTag = "group";
	public static final String HeadingTag = "heading";
	public static final String DateTag = "date";
	public static final String InstallSuccessStringTag = "installSuccessString";
	
	public static final String SMCLI_COMPONENT_NAME = "Storage Manager CLI";
	public static final String TADDM_COMPONENT_NAME = "TADDM";
	public static final String XCLI_COMPONENT_NAME = "XIV Storage Manager CLI";
	public static final String DB2_COMPONENT_NAME = "DB2";
	public static final String WEBSPHERE_LIBERTY_COMPONENT_NAME = "WebSphere Liberty";
	public static final String README_COMPONENT_NAME = "README";
	
	private String _name = null;
	private String _version = null;
	private String _productName = null;
	private String _updateId = null;
	private String _updateId2 = null;
	private String _minAppVersion = null;
	private String _minAppInteroperateVersion = null;
	private String _appliesToVersionPrefix = null;
	private String _installSuccessString = null;
	/**
	 * Both lists start empty so the getters and dumpContents work before any setter runs. The
	 * setters store the given list itself, not a copy, and passing null makes dumpContents throw
	 * NullPointerException.
	 */
	private List<FileComponentDetail> _files = new ArrayList<FileComponentDetail>();
	private List<ReadmeGroupDetail> _readmeGroups = new ArrayList<ReadmeGroupDetail>();
	
	public String getName() {
		return _name;
	}
	
	public String getVersion() {
		return _version;
	}
	
	public String getProductName() {
		return _productName;
	}
	
	public String getUpdateId() {
		return _updateId;
	}
	
	public String getUpdateId2() {
		return _updateId2;
	}
	
	public String getMinAppVersion() {
		return _minAppVersion;
	}
	
	public String getMinAppInteroperateVersion() {
		return _minAppInteroperateVersion;
	}
	
	public String getAppliesToVersionPrefix() {
		return _appliesToVersionPrefix;
	}
	
	public String getInstallSuccessString() {
		return _installSuccessString;
	}
	
	/**
	 * Returns the live list, so adding to it changes this component's contents.
	 */
	public List<FileComponentDetail> getFiles() {
		return _files;
	}
	
	public List<ReadmeGroupDetail> getReadmeGroups() {
		return _readmeGroups;
	}
	
	/**
	 * Sets the component name.
	 * @param name The component name
	 */
	public void setName(String name) {
		_name = name;
	}
	
	/**
	 * Sets the component version.
	 * @param version The component version
	 */
	public void setVersion(String version) {
		_version = version;
	}
	
	/**
	 * Sets the component product name.
	 * @param productName The component product name
	 */
	public void setProductName(String productName) {
		_productName = productName;
	}
	
	/**
	 * Sets the component update id.
	 * @param updateId The component update id
	 */
	public void setUpdateId(String updateId) {
		_updateId = updateId;
	}
	
	/**
	 * Sets the component update id 2.
	 * @param updateId2 The component update id 2
	 */
	public void setUpdateId2(String updateId2) {
		_updateId2 = updateId2;
	}
	
	/**
	 * Sets the minimum appliance version required to install this component.
	 * @param minAppVersion The minimum appliance version
	 */
	public void setMinAppVersion(String minAppVersion) {
		_minAppVersion = minAppVersion;
	}
	
	/**
	 * Sets the minimum appliance version interoperated with this component.
	 * @param minAppInteroperateVersion The minimum interoperating appliance version
	 */
	public void setMinAppInteroperateVersion(String minAppInteroperateVersion) {
		_minAppInteroperateVersion = minAppInteroperateVersion;
	}
	
	/**
	 * Sets the prefix of the appliance versions this component applies to.
	 * @param appliesToVersionPrefix The appliance version prefix
	 */
	public void setAppliesToVersionPrefix(String appliesToVersionPrefix) {
		_appliesToVersionPrefix = appliesToVersionPrefix;
	}
	
	/**
	 * Sets the installation command completed string reported by the component.
	 * @param installSuccessString The string reported by the component that indicates the component installation has been completed successfully.
	 */
	public void setInstallSuccessString(String installSuccessString) {
		_installSuccessString = installSuccessString;
	}
	
	public void setFiles(List<FileComponentDetail> files) {
		_files = files;
	}
	
	public void setReadmeGroups(List<ReadmeGroupDetail> readmeGroups) {
		_readmeGroups = readmeGroups;
	}

	/**
	 * Builds an indented multi-line text view. The header is one tab in and the fields two tabs
	 * in. Each file follows at its own indentation, then each readme group.
	 */
	public String dumpContents() {
		final String eol = "\n";
		final String tab = "    ";
		String indentation = tab;
		String result = eol + indentation + "ComponentDetail .... :";
		
		// Each value is wrapped in quotes and ended with a full stop, so empty and null values
		// stay visible. An empty name prints as "". and a null one as "null".
		result += 
			eol + indentation + tab + "Name ....................... : " + "\"" + _name + "\"." + 
			eol + indentation + tab + "Version .................... : " + "\"" + _version + "\"." + 
			eol + indentation + tab + "ProductName ................ : " + "\"" + _productName + "\"." + 
			eol + indentation + tab + "UpdateId ................... : " + "\"" + _updateId + "\"." + 
			eol + indentation + tab + "UpdateId2 .................. : " + "\"" + _updateId2 + "\"." + 
			eol + indentation + tab + "MinAppVersion .............. : " + "\"" + _minAppVersion + "\"." + 
			eol + indentation + tab + "MinAppInteroperateVersion .. : " + "\"" + _minAppInteroperateVersion + "\"." + 
			eol + indentation + tab + "AppliesToVersion ........... : " + "\"" + _appliesToVersionPrefix + "\"." + 
			eol + indentation + tab + "InstallSuccessString ....... : " + "\"" + _installSuccessString + "\".";
	
		Iterator<FileComponentDetail> it = _files.iterator();
		while (it.hasNext()) {
			FileComponentDetail fcd = it.next();
			result += fcd.dumpContents();
		}
		
		// Readme groups are appended only after every file, so the output always lists files
		// first.
		Iterator<ReadmeGroupDetail> it2 = _readmeGroups.iterator();
		while (it2.hasNext()) {
			ReadmeGroupDetail rgd = it2.next();
			result += rgd.dumpContents(false);
		}
		
		return result;
	}
}
