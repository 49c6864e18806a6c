package com.ibm.servicestation.update;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.detail.CheckUpdateDetail;
import com.ibm.servicestation.update.detail.EfixUpdateDetail;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

/**
 * Checks for, downloads and installs the efix that matches the installed TADDM version. Each
 * public call reloads the installed versions into the fields below, and buildUOC reads
 * TADDMversion from them.
 */
public class UpdateEfix {

	static final String COPYRIGHT =
	    "Acme Systems Confidential\n" +
	    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
	    "(C) Copyright Acme Systems 2011, 2022";
	
    static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	static final String SLASH = System.getProperty("file.separator");
	static final String INSTALL_SCRIPT_NAME = "install.sh";
	static final String INSTALL_ZIP_NAME = "install.zip";

	String installedEfixUpdateVersion = null;
	private String justInstalledVersion = null;
	String TADDMversion = null;
	
	public EfixUpdateDetail checkForUpdate() throws Exception {
		EfixUpdateDetail efixud = null;
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateIdExpansionDetail latestUpdate = null;
		logger.debug("checkForUpdate()", this);

		// Get version from installed components
		installedEfixUpdateVersion = UpdateHelpers.getInstalledEfixUpdateVersion();
		// buildUOC builds the efix id from this value, so a null here must end the call before any
		// order is made.
		TADDMversion = UpdateHelpers.getTADDMVersion();
		if (TADDMversion == null) { // TADDM isn't installed
			logger.warn("Unable to retrieve TADDM version. Assume TADDM not installed.");
			return null;
		}
		
		// Build Update Order Context
		buildUOC(uoc, null, null);
		
		// order and find the update or null if no update found
		latestUpdate = orderTheUpdate(uoc);
		if (null == latestUpdate) {
			return null;
		}
		
		// buck stops here ... verify update is newer
		efixud = verifyTheUpdate(latestUpdate, uoc);
	
		return efixud;
	}

	public boolean downloadAndInstallUpdate(CheckUpdateDetail cud) throws Exception {
		EfixUpdateDetail efixud = null;
		boolean downloadFailed = false;
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateOrderContext uoc2 = null;
		UpdateIdExpansionDetail latestUpdate = null;
		
		logger.debug("downloadAndInstallUpdate()", this);
		
		// Get version from installed components
		installedEfixUpdateVersion = UpdateHelpers.getInstalledEfixUpdateVersion();
		// Same guard as in checkForUpdate; buildUOC needs TADDMversion.
		TADDMversion = UpdateHelpers.getTADDMVersion();
		if (TADDMversion == null) { // TADDM isn't installed
			logger.warn("Unable to retrieve TADDM version. Assume TADDM not installed.");
			return false;
		}
		
		// Build Update Order Context
		buildUOC(uoc, Transport.DDPS, null);
		
		// order and find the update or null if no update found
		latestUpdate = orderTheUpdate(uoc);
		if (null == latestUpdate) {
			logger.debug("downloadAndPrepareUpdate() finished: no update found.");
			return false;
		}
		
		// buck stops here ... verify update is newer
		efixud = verifyTheUpdate(latestUpdate, uoc);
		
		if (efixud == null)
			return false;

		// Download the update
		File targetDownloadDirectory = new File(UpdateHelpers.getDownloadPath() + SLASH + "efix");
		uoc.setDownloadPathname(targetDownloadDirectory);
		
		cud.setStatusMessage(Messages.update_service_download_efix);
		cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadEfix");
		
		// The first attempt uses DDPS. If it fails, a fresh context asks for HTTPS and names the
		// exact update picked by the first order, so supersedes are not expanded again.
		try {
			uoc.downloadUpdates();
			logger.debug("Download " + efixud.getUpdateId() + " successful 1st attempt", this);
		} catch (Exception e) {
			logger.error("Download " + efixud.getUpdateId() + " failed 1st attempt\n" + e, this);
			// retry the download over HTTPS
			uoc2 = new UpdateOrderContext();
			buildUOC(uoc2, Transport.HTTPS, latestUpdate.getUpdateId());
			uoc2.setDownloadPathname(targetDownloadDirectory);
			try {
				if (null == orderTheUpdate(uoc2)) {
					throw new UpdateException(UpdateException.DOWNLOAD_FAILED, null);
				}
				uoc2.downloadUpdates();
				logger.debug("Download " + efixud.getUpdateId() + " successful 2nd attempt", this);
			} catch(Exception e2) {
				logger.error("Download " + efixud.getUpdateId() + " failed 2nd attempt\n" + e2, this);
				downloadFailed = true;
				throw e2;
			}
		} finally {
			logger.debug("Download finally() - " + downloadFailed, this);
			// After a good download the files must stay for the install step. The finally of that
			// step cleans them up.
			if (downloadFailed) {
				UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
			}
		}
		
		// install the download.
		cud.setStatusMessage(Messages.update_service_apply_efix);
		cud.setLabelStatusMessage("labelHealthUpdateServiceApplyEfix");
		
		NativeCommand nativeCommand = new NativeCommand();
		boolean taddmStopped = false;
		
		try {
			
			// extract the zip file
			if (!UpdateHelpers.extractOneZip(uoc, targetDownloadDirectory.getPath(),targetDownloadDirectory.getPath(),INSTALL_ZIP_NAME))
				throw new UpdateException(UpdateException.EXTRACT_MCP_FAILED, null);
		
			// change mode of install scripts
			String cmdString = "sudo -u root chmod +x " + targetDownloadDirectory.getPath() + SLASH + INSTALL_SCRIPT_NAME;
			logger.debug("Command: " + cmdString);
			// The extracted script is made executable before it runs. A non-zero rc stops the
			// update before TADDM is stopped.
			int rc = nativeCommand.exec(cmdString);
			if (rc != 0) {
				logger.error("Failed: " + nativeCommand.getCommandOutput());
				throw new UpdateException(UpdateException.CHMOD_FAILED, null);
			}
				
			// stop TADDM
			UpdateHelpers.stopTADDM(true);
			taddmStopped = true;
			
            // run install script, backing up to a dated directory
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH counts from zero, so 1 is added. Nothing is zero padded: the ninth
			// day of the first month gives "1-9-" followed by the year.
			String month = Integer.toString(c.get(Calendar.MONTH) + 1);
			String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
			String year = Integer.toString(c.get(Calendar.YEAR));
			String date = month + "-" + day + "-" + year;
	         
			// The script gets a per-day backup directory, so two installs on the same day share
			// one directory.
			cmdString = "sudo -u root " + targetDownloadDirectory.getPath() + SLASH + INSTALL_SCRIPT_NAME + " " + "/tmp/efixBackup-" + date;
			logger.debug("Command: " + cmdString);
			rc = nativeCommand.exec(cmdString);
			logger.debug("Return code: " + rc);
			logger.debug("Output: " + nativeCommand.getCommandOutput());
			// When this throws, TADDM is started again in the catch below.
			if (rc != 0)
				throw new UpdateException(UpdateException.INSTALL_MCP_FAILED, null);
			
			// Start TADDM
			int TADDMstate = UpdateHelpers.startTADDM(true);
			taddmStopped = false;
			logger.debug("TADDM state: " + TADDMstate);
				
		} catch (Exception e) {
			logger.error("Install EFIX failed: " + e);
			if (taddmStopped) {
				logger.debug("TADDM state: " + UpdateHelpers.startTADDM(true));
			}
			throw e;
		} finally {
			logger.debug("Install finally()", this);
			// Runs after every install attempt, whether it succeeded or failed, so the download
			// directory never outlives the call.
			UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);	
		}
		// Reached only when every install step finished without an exception. The version is
		// recorded only then.
		storeVersion(efixud.getVersion());
		justInstalledVersion = efixud.getVersion();

		//Note that we completed successfullly
		cud.setStatusMessage(null);
		cud.setLabelStatusMessage(null);
		
		return true;
	}
	
	/**
	 * Get the version of a just installed update (if any).
	 */
	public String getJustIntalledVersion() {
		// Null until downloadAndInstallUpdate has succeeded on this instance.
		return justInstalledVersion;
	}
	
	/*
	 * ------------------------------------------------------
	 *  Private Helper Section
	 * ------------------------------------------------------
	 */
	
	/**
	 * Setup the uoc for call to the Update Service
	 * 
	 * @param transport if not null, downloadTransport preference is set to this.
	 * @param update if not NULL, updateIds for only this upodate, else all superseding.
	 */
	private void buildUOC(UpdateOrderContext uoc, Transport transport, String update) {
		String updateId;
		
		if (null == update) {
			updateId = "ptf/2.0.0.0-STG-SSTN-EFIX-" + TADDMversion;
			uoc.setIncludeSupersedes(true);
			uoc.setSelectSupersedes(SelectSupersedes.allSuperseding);
		} else {
			updateId = "ptf/" + update; 
			uoc.setIncludeSupersedes(false);
		}
		// query by subject and updateIds
		Identity subject = new Identity();
		subject.setProduct(UpdateHelpers.PRODUCT);
		
		String[] updateIds = new String[1];
		updateIds[0] = updateId;
		
		uoc.setUpdateIds(updateIds);

		uoc.setIncludeData(true);
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		uoc.setSubject(subject);
		UpdateHelpers.setSubmitter(uoc, true);
		UpdateHelpers.setPreviewKey(uoc);
		UpdateHelpers.setDownloadTransport(uoc, transport);
		}
	
	/**
	 * Order the update and verify the order
	 * 
	 * @return the latest update, or null if none was found or access is not authorized
	 */
	private UpdateIdExpansionDetail orderTheUpdate(UpdateOrderContext uoc) throws Exception {
		UpdateIdExpansionDetail latestUpdate = null;

		// order the Update Rating ...  catch ECC error related to no update found
		// if we get exception order failed.
		try {
			uoc.orderUpdates();
			logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
		} catch (ECCException e) {
			logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
			// "Not found" and "not authorized" both count as no update. Any other ECC error goes
			// to the caller.
			if (UpdateHelpers.updateNotFound(e)) {
				return null;
			} else if (UpdateHelpers.notAuthorized(e)) {
				return null;
			} else { // propagate back up
				throw e;
			}
		}
		// we have an order... pick the latest update, if any.
		latestUpdate = UpdateHelpers.findLatestUpdate(uoc.getUpdateIdExpansionDetail());
		if ( null != latestUpdate ) {
			// Called only when an update was picked, and it gets that update's id.
			UpdateHelpers.disableUnwantedFiles(uoc, latestUpdate.getUpdateId());
		}
		return latestUpdate;
	}

	/**
	 * Verify the update is newer.
	 * 
	 * @param ud
	 * @return the update detail, or null if the update is not newer than the installed one
	 */
	private EfixUpdateDetail verifyTheUpdate(UpdateIdExpansionDetail ud, UpdateOrderContext uoc)
			throws Exception {
		EfixUpdateDetail efixud = null;

		// Assumes at least one metadata entry; only the first is read.
		UpdateMetaData umd = (UpdateMetaData) ud.getMetaData()[0];
		logger.debug("Update found: " + ud.getUpdateId(), this);

		// Get the version of the update
		String updateVersion = getUpdateVersion(umd);

		// An empty installed version makes any update count as newer. An equal version is not
		// newer and yields null.
		List<String> enhancements = UpdateHelpers.getUpdateEnhancements(umd);

		// Check if this version is newer than installed efix version
		if (installedEfixUpdateVersion == null ||
			UpdateHelpers.compareVersions(installedEfixUpdateVersion, updateVersion) < 0)
		{
			logger.debug("Latest Efix update IS newer than installed update.", this);

			efixud = new EfixUpdateDetail(ud.getUpdateId(), umd
					.getReleaseDateTime(), umd.getDescription(), UpdateHelpers
					.getUpdateSize(uoc), updateVersion, enhancements);
		} else {
			logger.debug("Latest Efix update NOT newer than installed update.", this);
		} 
		return efixud;
	}
	
	/**
	 * Get the version 
	 * 
	 * @param umd
	 * @return the version from the update meta data
	 */
	private static String getUpdateVersion(UpdateMetaData umd) {
		String ver = umd.getVersion();
		logger.debug("Version from Efix update: " + ver);
		return ver;
	}
	
	/**
	 * Store the installed EFIX version
	 * 
	 * @param version
	 * @return true if the version was stored
	 */
	private static boolean storeVersion(String version) {
		// The existing properties are loaded first so other keys survive when the whole file is
		// rewritten.
		Properties props = new Properties();
		IPath path = Activator.getDefault().getStateLocation();
		File propFile = new File(path + SLASH + "update_config.properties");
		logger.debug("Update props file: " + propFile);
		// An empty file is created so the load below has something to read.
		if (!propFile.exists()) {
			try {
				propFile.createNewFile();
				logger.debug("Created file: update_config.properties");
			} catch (IOException e) {
				logger.error("Error creating file: " + e);
				return false;
			}
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(propFile);
			props.load(in);
			// The input is closed before the same file is opened for writing. The finally only
			// closes streams again.
			in.close();

			props.setProperty("com.ibm.servicestation.efixVersion", version);

			out = new FileOutputStream(propFile);
			// A null comment means no comment line is written, only the date header that
			// Properties.store always adds.
			props.store(out, null);
			out.close();
			logger.debug("Stored version: " + version);
		} catch (IOException e) {
			logger.error("Error storing version: " + e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

}
