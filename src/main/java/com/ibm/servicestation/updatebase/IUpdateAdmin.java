package com.ibm.servicestation.updatebase;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * The update service of the appliance, as its pages use it: the installed versions, the available
 * updates and their readme, and starting an update. The service's health is reported through
 * com.ibm.servicestation.health.IHealthProvider, which the implementation provides as well.
 */
public interface IUpdateAdmin {

	/** Returns the full (V.R.M.F) version of the appliance with its components. */
	String getCurrentFullApplicationVersion();

	/** Returns the version of the appliance application. */
	String getCurrentApplicationVersion();

	/** Returns the installed Storage Manager CLI version. */
	String getCurrentSmcliVersion();

	/** Returns the installed XIV CLI version. */
	String getCurrentXcliVersion();

	/** Returns the installed DS CLI version. */
	String getCurrentDscliVersion();

	/** Returns the installed MCP update version. */
	String getCurrentMcpUpdateVersion();

	/** Returns the installed DB2 version. */
	String getCurrentDB2Version();

	/** Returns the installed discovery manager (TADDM) version. */
	String getCurrentDiscmgrVersion();

	/** Returns the installed sensor version. */
	String getCurrentSensorVersion();

	/** Returns the installed MDC version. */
	String getCurrentMdcVersion();

	/** Returns the installed efix version. */
	String getCurrentEfixVersion();

	/** Returns the installed patch level. */
	String getCurrentPatchLevel();

	/** Returns the installed WebSphere Liberty version. */
	String getCurrentWebsphereLibertyVersion();

	/**
	 * Returns the available updates of the product: all of them, or (returnAll false) the first one
	 * carrying the readme, date and version of the whole update.
	 */
	List<UpdateInfo> getUpdate(String product, boolean returnAll) throws Exception;

	/**
	 * Returns the readme content of the first available update, or null when there is none.
	 */
	UpdateContent getUpdateContent(String product) throws Exception;

	/**
	 * Converts an update failure into a status the pages can show.
	 */
	IStatus getUpdateError(Throwable t);

	/**
	 * Schedules the update (download and install of the available updates).
	 *
	 * @param initiator who asks for it (user name, "System", ...)
	 * @param product the product to update
	 * @param opts update options
	 */
	void performUpdate(String initiator, String product, int opts);

	/** Returns true when the appliance does not run in install (production) mode. */
	boolean isDevelopmentMode();
}
