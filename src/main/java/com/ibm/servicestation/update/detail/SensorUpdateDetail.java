/*
 * Marks an update record as the sensor kind, adding no state, so all fields and accessors come
 * from TSAUpdateDetail.
 */
package com.ibm.servicestation.update.detail;

import java.util.Calendar;
import java.util.List;

public class SensorUpdateDetail extends TSAUpdateDetail {
	
	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor Inc. 2011, 2022";

	/**
	 * Constructor with no arguments.
	 */
	public SensorUpdateDetail() {}

	/**
	 * Constructor passed all information.
	 */
	public SensorUpdateDetail(String updateId, Calendar releaseDateTime, String abst, long size, String version, List<String> enhancements) {
		// Forwards every argument, in order and unchanged, to the superclass constructor.
		super(updateId, releaseDateTime, abst, size, version, enhancements);
	}
}
