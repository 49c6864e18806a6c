package com.ibm.servicestation.update.lwi;

import java.util.Calendar;

/**
 * Container for information about a particular available update
 */
public class ApplicationUpdateDetail extends TSAUpdateDetail {
	/**
	 * Adds no state of its own; it only tells application updates apart from the other
	 * TSAUpdateDetail kinds held in CheckUpdateDetail.
	 */
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	
	/**
	 * Creates an empty instance
	 */
	public ApplicationUpdateDetail(){}

	/**
	 * Creates an instance of UpdateDetail populated with values
	 * @param updateId the id of the application update
	 * @param releaseDateTime the date and time the update was released
	 * @param abst the abstract of the update
	 * @param size the size of the update
	 * @param version the version tag of the update
	 */
	public ApplicationUpdateDetail(String updateId, Calendar releaseDateTime, String abst, long size, String version)
	{
		super(updateId, releaseDateTime, abst, size, version);
	}

}
