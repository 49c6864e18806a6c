package com.ibm.servicestation.update.lwi;

import java.util.Calendar;

/**
 * Container for information about a particular available update
 */
public class DSCLIUpdateDetail extends TSAUpdateDetail {
	/**
	 * Adds no state; it only tells DSCLI updates apart from other TSAUpdateDetail kinds.
	 * CheckUpdateJob stores one when UpdateDSCLI.checkForUpdate returns non-null.
	 */
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	
	/**
	 * Creates an empty instance
	 */
	public DSCLIUpdateDetail(){}

	/**
	 * Creates an instance of UpdateDetail populated with values
	 * @param updateId the id of the DSCLI update
	 * @param releaseDateTime the date and time the update was released
	 * @param abst the abstract of the update
	 * @param size the size of the update
	 * @param version the version tag of the update
	 */
	public DSCLIUpdateDetail(String updateId, Calendar releaseDateTime, String abst, long size, String version)
	{
		super(updateId, releaseDateTime, abst, size, version);
	}

}
