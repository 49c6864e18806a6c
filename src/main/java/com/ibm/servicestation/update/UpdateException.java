/*
 * Defines a checked exception that carries a numeric error type, taken from the code constants
 * below, so a caller can tell which update step failed by calling getType instead of reading the
 * message. The int constructors set that type, while the String constructor leaves it at SUCCESS.
 */
package com.ibm.servicestation.update;

public class UpdateException extends Exception {

	static final String COPYRIGHT =
	    "Acme Systems Confidential\n" +
	    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
	    "(C) Copyright Acme Systems 2011, 2022";
	
	private static final long serialVersionUID = 9014807928993445959L;
	/**
	 * SUCCESS is also the default type, so an exception built from a message alone reports 0.
	 */
	public static final int SUCCESS = 0;
	// update update order errors
	public static final int NO_UPDATES_FOUND = 1;
	public static final int UPDATE_VERSION_NOT_NEWER = 2;
	public static final int SITE_VERSION_NOT_NEWER = 3;
	public static final int ORDER_FAILED = 4;
	public static final int DOWNLOAD_FAILED = 5;
	public static final int EXTRACT_FAILED = 6;
	public static final int LWI_UPDATE_FAILED = 7;
	public static final int PARM_ERROR = 8;

	public static final int REMOVE_SENSORS_FAILED = 11;
	public static final int COPY_SENSORS_FAILED = 12;
	public static final int EXTRACT_SENSORS_FAILED = 13;

	// Potential TRX-specific errors;
	public static final int COPY_EXECUTABLES_FAILED = 20;
	public static final int RENAME_FAILED = 21;
	public static final int CHMOD_FAILED = 22;

	// TADDM specific errors
	public static final int TADDM_INSTALL_CMD_FAILED = 23;
	public static final int TADDM_FILE_NOT_FOUND = 24;
	public static final int SMCLI_FILE_NOT_FOUND = 25;
	public static final int UNTAR_FAILED = 26;
	public static final int SMCLIENT_NOT_EXIST = 27;
	public static final int SMESM_NOT_EXIST = 28;
	public static final int SMRPM_NOT_EXIST = 29;
	public static final int SMCLIENT_INSTALL_FAILED = 30;
	public static final int SMESM_INSTALL_FAILED = 31;
	public static final int SMRUNTIME_INSTALL_FAILED = 32;
	public static final int CHOWN_FAILED = 33;
	public static final int CHGRP_FAILED = 34;
	public static final int SMMONITOR_DELETE_FAILED = 35;
	public static final int XCLI_FILE_NOT_FOUND = 41;
	public static final int XCLI_INSTALL_FAILED = 42;
	
	// MCP specific errors
	public static final int EXTRACT_MCP_FAILED = 51;
	public static final int INSTALL_MCP_FAILED = 52;
	
	// DB2 specific errors
	public static final int DB2_FILE_NOT_FOUND = 61;
	public static final int DB2_INSTALL_CMD_FAILED = 62;
	
	// WebSphereLiberty specific errors
	public static final int WEBSPHERELIBERTY_FILE_NOT_FOUND = 63;
	public static final int WEBSPHERELIBERTY_INSTALL_CMD_FAILED = 64;
	
	// Patch specific errors
	public static final int EXTRACT_PATCH_FAILED = 71;
	public static final int INSTALL_PATCH_FAILED = 72;
	
	public static final int UNEXPECTED_ERROR = 99;

	/**
	 * Stores whatever int the constructor receives, with no check that it matches a defined
	 * constant.
	 */
	private int type = SUCCESS;
	
	public UpdateException(String s) {
		super(s);
	}
	/**
	 * Sets no message or cause, so only the type identifies the failure.
	 */
	public UpdateException(int type) {
		this.type = type;
	}
	/**
	 * Records the type and wraps the cause; a null cause is accepted and leaves both getCause and
	 * getMessage null.
	 */
	public UpdateException(int type, Exception e) {
		super(e);
		this.type = type;
	}
	
	/**
	 * Returns the code given at construction, or 0 for an exception made with the String
	 * constructor.
	 */
	public int getType() {
		return this.type;
	}
	
}
