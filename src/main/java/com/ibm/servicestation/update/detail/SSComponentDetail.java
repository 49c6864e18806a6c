/*
 * Holds the root record of a component list: a date, a VRM string, a license VRM, and the
 * ComponentDetail entries. The tag constants give the element names for these values. dumpContents
 * prints the three fields under its header, then appends each component's own dump in list order.
 */
package com.ibm.servicestation.update.detail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SSComponentDetail {
	
	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor Inc. 2011, 2022";

	public static final String DateTag = "date";
	public static final String RootTag = "SScomponents";
	public static final String VRMTag = "vrm";
	public static final String LicenseTag = "licenseVRM";
	
	private String _date;
	private String _vrm;
	private String _licenseVRM;
	/**
	 * Starts empty rather than null, so dumpContents works on a fresh instance; getComponents
	 * returns this same list.
	 */
	private List<ComponentDetail> _components = new ArrayList<ComponentDetail>();
	
	public String getDate() {
		return _date;
	}
	
	public String getVRM() {
		return _vrm;
	}
	
	public List<ComponentDetail> getComponents() {
		return _components;
	}
	
	public String getLicenseVRM() {
		return _licenseVRM;
	}
	
	public void setComponents(List<ComponentDetail> components) {
		_components = components;
	}
	
	public void setDate(String date) {
		_date = date;
	}
	
	public void setVRM(String vrm) {
		_vrm = vrm;
	}
	
	public void setLicenseVRM(String licenseVRM) {
		_licenseVRM = licenseVRM;
	}
	
	public String dumpContents() {
		final String eol = "\n";
		final String tab = "    ";
		String result = eol + "SSComponentDetail :";
		// Unset fields print as "null" in quotes, one tab in under the header.
		result += 
			eol + tab + "Date ............... : " + "\"" + _date + "\"." + 
			eol + tab + "VRM ................ : " + "\"" + _vrm + "\"." + 
			eol + tab + "LicenseVRM ...... :    " + "\"" + _licenseVRM + "\".";
		
		Iterator<ComponentDetail> it = _components.iterator();
		while (it.hasNext()) {
			ComponentDetail cd = it.next();
			// Each ComponentDetail dump begins with a newline, so no separator is added here.
			result += cd.dumpContents();
		}
		
		return result;
	}
}
