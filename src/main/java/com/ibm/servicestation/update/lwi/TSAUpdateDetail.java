package com.ibm.servicestation.update.lwi;

import java.util.Calendar;

/**
 * TSA Update Detail base class.
 */
public abstract class TSAUpdateDetail {

	/**
	 * Copyright Information
	 */
	private static final String COPYRIGHT = "Example Corp Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Corp. 2011";

	/**
	 * Update Identifier.
	 * Kept as a String so that it can be checked for null.
	 */
	private String _updateId;  // identifier of this update
	/**
	 * Date and Time the update was released.
	 */
	private Calendar _releaseDateTime;  // date the update was released
	/**
	 * Abstract of the update.
	 */
	private String _abstract;  // description of the update
	/**
	 * Size of the update
	 */
	private long _size;  // size of the update
	/**
	 * Version of the update
	 */
	private String _version;  // version of the update

	/**
	 * Creates an instance and initialises the attributes to null (the size to 0).
	 */
	public TSAUpdateDetail() {

		// Every attribute starts unset, so each getter may return null (or 0 for the size) until
		// the matching setter has run.
		_updateId = null;  // identifier of this update
		_releaseDateTime = null;  // date the update was released
		_abstract = null;  // description of the update
		_size = 0;  // size of the update
		_version = null;  // version of the update
	}

	/**
	 * Creates an instance with all of the attributes defined.
	 * 
	 * @param updateId Update Identifier
	 * @param releaseDateTime Date and Time the update was released
	 * @param abst Abstract describing the update
	 * @param size Size of the update
	 * @param version String containing the version of the update.
	 */
	public TSAUpdateDetail(String updateId, Calendar releaseDateTime,
			String abst, long size, String version) {

		this._updateId = updateId;
		// The Calendar reference is stored as given, so later changes the caller makes to that
		// object also change this release time.
		this._releaseDateTime = releaseDateTime;
		this._abstract = abst;
		// No check is made here or in the setters. Null strings and any long size, including zero
		// or negative, are kept as passed.
		this._size = size;
		this._version = version;
	}

	/**
	 * Returns the update identifier.
	 * 
	 * @return Update Identifier
	 */
	public String getUpdateId() {

		return _updateId;
	}

	/**
	 * Return the date and time the update was released.
	 * 
	 * @return Date and Time of the update
	 */
	public Calendar getReleaseDateTime() {

		// Returns the stored Calendar itself, so a caller that changes it changes this detail.
		return _releaseDateTime;
	}

	/**
	 * Returns the Description of the update.
	 * 
	 * @return Abstract of the update
	 */
	public String getAbstract() {

		return _abstract;
	}

	/**
	 * Returns the size of the update.
	 * 
	 * @return Size of the update
	 */
	public long getSize() {

		return _size;
	}

	/**
	 * Returns the version of the update.
	 * 
	 * @return The update version
	 */
	public String getVersion() {

		return _version;
	}

	/**
	 * Sets the update identifier.
	 * 
	 * @param updateId Update Identifier
	 */
	public void setUpdateId(String updateId) {

		this._updateId = updateId;
	}

	/**
	 * Sets the date and time for the update being available.
	 * 
	 * @param releaseDateTime Date and Time the update was released
	 */
	public void setReleaseDateTime(Calendar releaseDateTime) {

		this._releaseDateTime = releaseDateTime;
	}

	/**
	 * Sets the abstract describing the update.
	 * 
	 * @param abst Abstract describing the update
	 */
	public void setAbstract(String abst) {

		this._abstract = abst;
	}

	/**
	 * Sets the size of the update.
	 * 
	 * @param size Size of the update
	 */
	public void setSize(long size) {

		this._size = size;
	}

	/**
	 * Sets the version of the update.
	 * 
	 * @param version Update version
	 */
	public void setVersion(String version) {

		this._version = version;
	}
}
