/*
 * Holds one file entry of a component: an id telling which file it is, its name, and an optional
 * list of commands. The id constants are the values an entry's id can be compared against for each
 * component kind. ComponentDetail keeps a list of these and appends each dumpContents result to
 * its own output. The header here is indented two tabs so that it lines up with ComponentDetail's
 * fields.
 */
package com.ibm.servicestation.update.detail;

import java.util.ArrayList;

public class FileComponentDetail {
	
	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor Inc. 2011, 2022";
	
	public static final String SMCLI_TarFileId = "smcli_tar";
	public static final String SMCLI_ClientFileId = "smcli_client_rpm";
	public static final String SMCLI_EsmFileId = "smcli_esm_rpm";
	public static final String SMCLI_RuntimeId = "smcli_runtime_rpm";
	
	public static final String TADDM_ZipFileId = "taddm_zip";
	public static final String TADDM_InstallCmd = "taddm_install_cmd";
	public static final String TADDM_InstallLog = "taddm_install_log";
	public static final String TADDM_ZipParentDir = "taddm_zip_parent_dir";
	
	public static final String XCLI_PayloadFileId = "xcli_payload";
	
	public static final String DB2_ZipFileId = "db2_zip";
	public static final String DB2_InstallCmd = "db2_install_cmd";
	
	public static final String WEBSPHERELIBERTY_ZipFileId = "webprofile_zip";
	public static final String WEBSPHERELIBERTY_RepoZipFileId = "webrepo_zip";
	public static final String WEBSPHERELIBERTY_InstallCmd = "websphere_install_cmd";
	
	String _id = null;
	String _name = null;
	/**
	 * Null until setCmdList is called; the getter returns this same list, not a copy.
	 */
	ArrayList<String> _cmdList = null;
	
	public String getId() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}
	
	public ArrayList<String> getCmdList() {
		return _cmdList;
	}
	
	public void setId(String id) {
		_id = id;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public void setCmdList(ArrayList<String> cmd) {
		_cmdList = cmd;
	}

	public String dumpContents() {
		final String eol = "\n";
		final String tab = "    ";
		String indentation = tab + tab;
		
		String result = null;
		result = eol + indentation + "FileComponentDetail ........ :";
		// The command list is not dumped, and a null id or name prints as "null" in quotes.
		result += eol + indentation + tab + "Id ...... : " + "\"" + _id + "\"." + eol + indentation + tab + "Name .... : " + "\"" + _name + "\".";
		
		return result;
	}
}
