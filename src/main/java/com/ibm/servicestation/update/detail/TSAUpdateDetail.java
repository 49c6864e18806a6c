/*
 * Base holder for the fields shared by every update detail: an id, release time, abstract, size,
 * version and list of enhancement strings. Subclasses go through the no-arg constructor and add
 * their own properties, while the full constructor sets every field in one call.
 */
package com.ibm.servicestation.update.detail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * UpdateDetail base class. Represents the detail for a "potential" update.
 */
public abstract class TSAUpdateDetail {

	static final String COPYRIGHT= 
			"Example Vendor Confidential\n"+
		    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
		    "(C) Copyright Example Vendor 2011, 2022";

	private String _updateId;
	private Calendar _releaseDateTime;
	private String _abstract;
	private long _size;
	private String _version;
	/**
	 * This initializer runs before either constructor body, and both bodies overwrite it, so the
	 * new list is never what getEnhancements returns.
	 */
	private List<String> _enhancements = new ArrayList<String>();
	
	public TSAUpdateDetail() {
		_updateId = null;
		_releaseDateTime = null;
		_abstract = null;
		_size = 0;
		_version = null;
		// After this constructor, getEnhancements returns null until setEnhancements is called, so
		// callers must check before iterating.
		_enhancements = null;
	}
	public TSAUpdateDetail(String updateId, Calendar releaseDateTime, String abst,
			long size, String version, List<String> enhancements) {
		super();
		_updateId = updateId;
		_releaseDateTime = releaseDateTime;
		_abstract = abst;
		_size = size;
		_version = version;
		// The Calendar and list are kept by reference, so later changes the caller makes to them
		// show through the getters.
		_enhancements = enhancements;
	}
	
	public String getUpdateId() { return _updateId; }
	public Calendar getReleaseDateTime() { return _releaseDateTime; }
	public String getAbstract() { return _abstract; }
	public long getSize() { return _size; }
	public String getVersion() { return _version; }
	public List<String> getEnhancements() { return _enhancements; }
	
	
	public void setUpdateId(String updateId) { _updateId = updateId; }
	public void setReleaseDateTime(Calendar releaseDateTime) { _releaseDateTime = releaseDateTime; }
	public void setAbstract(String abst) { _abstract = abst; }
	public void setSize(long size) { _size = size; }
	public void setVersion(String version) { _version = version; }
	public void setEnhancements(List<String> enhancements) { _enhancements = enhancements; }
	
	
}
