package com.ibm.servicestation.update.lwi;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;

public class UpdateSensors {
	
	private static final String COPYRIGHT = "IBM Confidential\nService Station Version 1 Release 1\n(C) Copyright IBM Corp. 2011";

	static final String SENSOR_PLUGIN_PREFIX = "com.ibm.servicestation.taddm.sensors";
	
	/**
	 * The platform separator is used for building the download path.
	 */
	static final String SLASH = System.getProperty("file.separator");

	static final Log logger = Log.getLog(UpdateSensors.class);

	String TADDMversion = null;
	
	private String justInstalledVersion = null;

	/**
	 * empty constructor
	 */
	public UpdateSensors() { }

	private class SensorNameFilter implements FilenameFilter {
		private String prefix;
		
		public SensorNameFilter(String prefix) {
			this.prefix = prefix;
		}
		
		/**
		 * Matches by name prefix only, so both plugin files and plugin directories are selected.
		 */
		public boolean accept(File directory, String filename) {
			return filename.startsWith(prefix);
		}
	}

	/**
	 * Checks for a new sensor update.
	 * 
	 * @throws Exception on failure
	 */
	public SensorUpdateDetail checkForUpdate() throws Exception {
		
		// Returns null when TADDM is not installed, when no single applicable update exists, or
		// when the update is not newer than the installed one.
		SensorUpdateDetail sud = null;
		UpdateOrderContext uoc = new UpdateOrderContext();

		logger.debug("checkForUpdate()" , this);

		// Ensure TADDM is installed
		// If not - just return null because nothing more can be done.
		TADDMversion = UpdateHelpers.getTADDMVersion();
		if (TADDMversion == null) {
			logger.warn("Unable to retrieve TADDM version. Assume TADDM not installed.");
			return null;
		}

		buildUOC(uoc);

		// order the update
		if (!orderTheUpdate(uoc))
			return null;

		// Verify the update and generate the SSV update detail.
		sud = verifyTheUpdate(uoc);
		
		// The context is closed whether or not a newer update was found. When ordering returns
		// false, orderTheUpdate has already closed it.
		UpdateHelpers.closeUOC(uoc);
		return sud;
	}

	/**
	 * Download and install an sensor update.
	 * 
	 * @param cud CheckUpdateDetail save the status messages to.
	 * @return boolean indicating if downloading was successful
	 * @throws Exception When an error occurs.
	 */
	public boolean downloadAndInstallUpdate(CheckUpdateDetail cud) throws Exception {

		SensorUpdateDetail	sud = null;
		UpdateOrderContext	uoc = new UpdateOrderContext();
		UpdateOrderContext	httpsUoc = null;
		String				targetDownloadDirectory = null;
		boolean				downloadFailed = false;

		logger.debug("downloadAndInstallUpdate()" , this);

		// Ensure TADDM is installed
		TADDMversion = UpdateHelpers.getTADDMVersion();
		if (TADDMversion == null) {
			logger.warn("Unable to retrieve TADDM version. Assume TADDM not installed.");
			return false;
		}

		// build and order the update
		buildUOC(uoc);
		
		if (!orderTheUpdate(uoc)) {
			return false;
		}

		sud = verifyTheUpdate(uoc);
		
		if (sud == null) {
			UpdateHelpers.closeUOC(uoc);
			return false;
		}
		
        // If you get here, the order was successful and verified.
		// Get ready to download
		targetDownloadDirectory = new String(Config.getRootDataDirectory().getPath() +
							SLASH + "downloads" + SLASH + sud.getUpdateId());

		// The download goes into a per-update subdirectory of the data root's downloads directory,
		// named after the update id.
		uoc.setDownloadPathname (new File(targetDownloadDirectory));

		// save this new status message
		cud.setStatusMessage(Messages.update_service_download_sensor);

		try {
			// Download the update
			uoc.downloadUpdates();

			logger.debug("Download " + sud.getUpdateId() + 
							" successful using DDP", this);

		// An Exception on download failure. Try again using HTTPS.
		} catch (Exception e) {

			logger.debug("Download " + sud.getUpdateId() + 
							" failed using DDP" + "\n" + e, this);

			// Create a new UpdateOrderContext and try again with HTTPS
			httpsUoc  = new UpdateOrderContext();
			buildUOC(httpsUoc);
			httpsUoc.setDownloadPathname (new File(targetDownloadDirectory));

			UpdateHelpers.setDownloadTransport(httpsUoc, Transport.HTTPS);
			
			try {
				// Download the update
				httpsUoc.downloadUpdates(); // could fail again

				logger.debug("Download " + sud.getUpdateId() + 
					" successful using HTTPS", this);

			} catch (Exception httpsException) {

				logger.debug("Download " + sud.getUpdateId() + 
								" failed using HTTPS", this);
				downloadFailed = true;
				throw httpsException;
			}
		} finally {
			logger.debug("Download finally() - " + downloadFailed , this);
			if (downloadFailed) {
				// clean up
				UpdateHelpers.cleanup(uoc, httpsUoc, targetDownloadDirectory, cud);
			}
		}

		// save this new status message
		cud.setStatusMessage(Messages.update_service_apply_sensor);

		// The install steps must run in this order: extract, remove the old plugins, copy the new
		// plugins, copy the properties file, then record the version. Any false result ends the
		// install through an UpdateException. The plugin copy, the properties copy and the version
		// store share code 12.
		try {

			if (!UpdateHelpers.extractZips(uoc, targetDownloadDirectory)){
				throw (new UpdateException(UpdateException.EXTRACT_SENSORS_FAILED, null));
			}
			
			if (!deleteSensorPlugins()){
				throw (new UpdateException(UpdateException.REMOVE_SENSORS_FAILED, null));
			}
			
			if (!copySensorPlugins()){
				throw (new UpdateException(UpdateException.COPY_SENSORS_FAILED, null));
			}

			if (!copyPropertiesFile()){
				throw (new UpdateException(UpdateException.COPY_SENSORS_FAILED, null));
			}

			// Write out new properties
			if (!storeVersion(sud.getVersion())){
				throw (new UpdateException(UpdateException.COPY_SENSORS_FAILED, null));
			}
			// This is set only after every install step has run without throwing.
			justInstalledVersion = sud.getVersion();
		
		} catch (Exception e) {
			throw (e);
		} finally {

			// always cleanup

			logger.debug("Install finally()" , this);

			UpdateHelpers.cleanup(uoc, httpsUoc, targetDownloadDirectory, cud);
		}
		
		return true;
	}
	
	public String getJustIntalledVersion() {
		return justInstalledVersion;
	}

	/**
	 * Set up the UpdateOrderContext request to find the applicable sensor update
	 * 
	 * @param uoc - The UpdateOrderContext object
	 */
	private void buildUOC(UpdateOrderContext uoc) {

		// The update id is built from TADDMversion, so it must be set first. Both public entry
		// points fetch it before calling this method.
		String  updateId = "ptf/1.0.1.0-STG-SSTN-SENSORS-" + TADDMversion;

		Identity subject = new Identity();

		subject.setProduct(UpdateHelpers.PRODUCT);

		String[] updateIds = new String[] {updateId};

		uoc.setUpdateIds(updateIds);
		uoc.setIncludeData(true);
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		uoc.setIncludeSupersedes(true);
		uoc.setSelectSupersedes(SelectSupersedes.lastSupersedingOnly);
		uoc.setSubject(subject);
		
		UpdateHelpers.setSubmitter(uoc);
		UpdateHelpers.setPreviewMode(uoc);
	}

	/**
	 * Order the update via a UpdateOrderContext object.
	 * 
	 * @return - boolean indicating if the updates were ordered
	 * @param uoc - UpdateOrderContext object
	 */

	private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception {

		try {
			uoc.orderUpdates();
			logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
		}
		
		catch (ECCException e) {
			logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
			UpdateHelpers.closeUOC(uoc);
			// specific handling of product and update not found and return false to the caller
			// all other exceptions get re-thrown and let the caller catch them
			if (UpdateHelpers.productNotFound(e)) {
				return false;
			} else if (UpdateHelpers.updateNotFound(e)) {
				return false;
			} else {
				throw e;
			}
		}

		// Exactly one expansion detail must exist. verifyTheUpdate reads index 0 without checking,
		// so it relies on this. On both failure paths the context is closed here. On success it
		// stays open for the caller.
		if ( null == uoc.getUpdateIdExpansionDetail() ){
			logger.warn("No updates found", this);
			UpdateHelpers.closeUOC(uoc);
			return false;
		}
		else {
			if ( uoc.getUpdateIdExpansionDetail().length > 1 ) {
				logger.warn("More than 1 update found", this);
				UpdateHelpers.closeUOC(uoc);
	
				// there should be only one update
				throw (new UpdateException(UpdateException.UNEXPECTED_ERROR, null));
			}
		}

		return true;

	}
	
	/**
	 * Form the key data necessary to decide if a new sensor update is available:
	 *   Sensor id  Date/Time  Summary  Size Version
	 * Additional data is obtained from the META data.
	 * Returns null if the update is not newer than the installed one.
	 */
	private SensorUpdateDetail verifyTheUpdate (UpdateOrderContext uoc) throws Exception {

		SensorUpdateDetail	sud = null;

		UpdateIdExpansionDetail updateDetail= uoc.getUpdateIdExpansionDetail()[0];

		UpdateMetaData umd = (UpdateMetaData) updateDetail.getMetaData()[0];

		logger.debug("Update found: " + updateDetail.getUpdateId(), this);

		String installedVersion = UpdateHelpers.getCurrentSensorVersion();
		String updateVersion = getUpdateVersion(umd);
		
		// A missing installed version counts as a first install. An update with a version equal to
		// or older than the installed one yields null.
		if ((installedVersion == null)
				|| (UpdateHelpers.compareVersions(installedVersion, updateVersion) < 0)) {
			// This is an update to newer code.
			logger.debug("Latest sensor update IS newer than installed update.", this);
		} else {
			// This update is not newer than the one installed
			logger.debug("Latest sensor update NOT newer than installed update.", this);
			return null;
		}

		// formulate the return data for sensor...
		sud = new SensorUpdateDetail(
							updateDetail.getUpdateId(),
							umd.getReleaseDateTime(),
							umd.getDescription(),
							UpdateHelpers.getUpdateSize(uoc),
							updateVersion);
		
		return sud;
		
	}
	
	/**
	 * deleteSensorPlugin - Delete the sensor plug-in from the installation directory 
	 */
	private boolean deleteSensorPlugins(){

		File dir;
		File file;
		
		try {
			dir = UpdateHelpers.getSensorInstallPath().getCanonicalFile();
			
			SensorNameFilter filter = new SensorNameFilter(SENSOR_PLUGIN_PREFIX);
			
			String[] list = dir.list(filter);
			// No matching plugins means nothing to delete, and the method returns true. The first
			// failed delete stops the loop, and any remaining plugins stay in place.
			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					file = new File(dir, list[i]);
					if(UpdateHelpers.cleanDirectory(file)) {
						logger.debug("Sensor plugin deleted: " + file.getCanonicalPath());
					} else {
						logger.warn("Sensor plugin delete failed: " + file.getCanonicalPath());
						return false;
					}
				}
			}
		} catch (IOException e) {
			logger.error("Error deleting sensor plugins " + e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * copySensorPlugin - Copy the sensor plug-in to the installation directory 
	 */
	private boolean copySensorPlugins(){
		
		try {
			
			File updateDir = UpdateHelpers.getUpdateSitePath().getCanonicalFile();
			
			File installDir = UpdateHelpers.getSensorInstallPath().getCanonicalFile();
			
			SensorNameFilter filter = new SensorNameFilter(SENSOR_PLUGIN_PREFIX);
			
			String[] list = updateDir.list(filter);
			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					File src = new File(updateDir, list[i]);
					File tgt = new File(installDir, list[i]);
					// Each source entry is deleted after its copy is attempted, whether or not the
					// copy succeeded. A failed copy stops the loop, leaving later entries
					// uncopied.
					if (src.isFile()) {
						if (UpdateHelpers.copyFile(src, tgt)) {
							src.delete();
							logger.debug("Sensor plugin (file) copied: " + src.getCanonicalPath());
						} else {
							logger.warn("Sensor plugin (file) failed to copy: " + src.getCanonicalPath());
							src.delete();
							return false;
						}
					} else {
						if (UpdateHelpers.copyDirectory(src,tgt)) {
							UpdateHelpers.cleanDirectory(src);
							logger.debug("Sensor plugin (dir) copied: " + src.getCanonicalPath());
						} else {
							logger.warn("Sensor plugin (dir) failed to copy: " + src.getCanonicalPath());
							UpdateHelpers.cleanDirectory(src);
							return false;
						}
					}
					
					// change owner and group of newly created file
			 		String cmdString = "chown -R taddmusr " + tgt.getCanonicalPath();
			 		// A failed chown or chgrp is only logged and does not fail the copy. The -R
			 		// flag covers plugins that are directories.
			 		ExecResult result = ExecCommand.runCommand(cmdString);
			 		if (!result.isSuccess()) {
			 			logger.error("Change owner failed: " + tgt.getCanonicalPath());
			 			logger.error("Error: " + result.getError());
			 		}
			 		cmdString = "chgrp -R taddmusr " + tgt.getCanonicalPath();
			 		result = ExecCommand.runCommand(cmdString);
			 		if (!result.isSuccess()) {
			 			logger.error("Change group failed: " + tgt.getCanonicalPath());
			 			logger.error("Error: " + result.getError());
			 		}
				}
			}
		} catch (IOException e) {
			logger.error("Copy sensor plugin error: " + e);
			return false;
		}
		
		return true;
		
	}
	
	/**

	 * copyPropertiesFile - copy serviceStationSensor.properties to sensor directory

	 * @return boolean indicating success
	 */
	private boolean copyPropertiesFile(){

		try {
			
			File updateDir = UpdateHelpers.getUpdateSitePath().getCanonicalFile();
			File src = new File(updateDir, "serviceStationSensor.properties");

			File installDir = UpdateHelpers.getSensorInstallPath().getCanonicalFile();
			File tgt = new File(installDir, "serviceStationSensor.properties");
			
			logger.debug("Copying sensor properties " + src + " to " + tgt);
			
			// A missing source properties file is logged but still reported as success.
			if (src.exists()) {
				if (UpdateHelpers.copyFile(src, tgt)) {
					src.delete();
				} else {
					logger.warn("Copy sensor properties failed.");
					src.delete();
					return false;
				}

				// change owner and group of newly created file
		 		String cmdString = "chown -R taddmusr " + tgt.getCanonicalPath();
		 		ExecResult result = ExecCommand.runCommand(cmdString);
		 		if (!result.isSuccess()) {
		 			logger.error("Change owner failed: " + tgt.getCanonicalPath());
		 			logger.error("Error: " + result.getError());
		 		}
		 		cmdString = "chgrp -R taddmusr " + tgt.getCanonicalPath();
		 		result = ExecCommand.runCommand(cmdString);
		 		if (!result.isSuccess()) {
		 			logger.error("Change group failed: " + tgt.getCanonicalPath());
		 			logger.error("Error: " + result.getError());
		 		}

			} else {
				logger.warn("File doesn't exists: " + src);
			}
			
		} catch (IOException e) {
			logger.error("Copy properties error: " + e);
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * storeVersion - Store the sensor version to the config file
	 * 
	 * @return boolean indicating success
	 */
	private static boolean storeVersion(String version) {
		
		Properties props = new Properties();
		
		// If missing, create a new one
		File propFile = new File(UpdateHelpers.getTADDMConfigPath(), "sstation_sensor.properties");

		// A newly created empty file loads as an empty property set. Ownership is handed to
		// taddmusr here because the later store writes into this same file.
		if (!propFile.exists()) {
			try {
				propFile.createNewFile();
				logger.debug("Created file: sstation_sensor.properties");
				// change owner and group of newly created file
		 		String cmdString = "chown taddmusr " + propFile.getCanonicalPath();
		 		ExecResult result = ExecCommand.runCommand(cmdString);
		 		if (!result.isSuccess()) {
		 			logger.error("Change owner failed: " + propFile.getCanonicalPath());
		 			logger.error("Error: " + result.getError());
		 		}
		 		cmdString = "chgrp taddmusr " + propFile.getCanonicalPath();
		 		result = ExecCommand.runCommand(cmdString);
		 		if (!result.isSuccess()) {
		 			logger.error("Change group failed: " + propFile.getCanonicalPath());
		 			logger.error("Error: " + result.getError());
		 		}
			} catch (IOException e) {
				logger.error("Error creating sensor properties file: " + e);
				return false;
			}
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(propFile);
			// The existing properties are loaded first so other keys survive. store then rewrites
			// the whole file.
			props.load(in);
			in.close();
			
			// Production and non-production installs write the version under different keys in the
			// same file.
			if (UpdateHelpers.productionInstall) {
				props.setProperty("com.ibm.servicestation.sensor.vrm", version);
			} else {
				props.setProperty("com.ibm.servicestation.sensor.version", version);
			}
			
			out = new FileOutputStream(propFile);
			props.store(out, null);
			out.close();
			
			logger.debug("Stored version: " + version);
		} catch (IOException e) {
			logger.error("Error storing to ServiceStationSensor.properties: " + e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// do nothing
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		
		return true;
		
	}
	
	
	/**
	 * getUpdateVersion - returns the update version for production and non-production installs
	 * @param umd - The UpdateMetaData object
	 * @return String for the version
	 */
	private static String getUpdateVersion(UpdateMetaData umd) {
		
		String version = umd.getVersion();

		// Outside production mode, the version comes from the release timestamp in milliseconds
		// rather than from the metadata version string.
		if (!UpdateHelpers.getInstallMode()) {
			String bdt = String.valueOf(umd.getReleaseDateTime().getTimeInMillis());

			if (bdt != null) {
				long bdtl = Long.parseLong(bdt);

				version = UpdateHelpers.convertMsToVersion(bdtl);

			} else {
				version = null;
			}
		}
		
		logger.debug("Version from update: " + version);

		return version;
	}
	
}
