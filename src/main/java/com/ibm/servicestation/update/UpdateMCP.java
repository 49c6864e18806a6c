/*
 * Finds, downloads and installs an MCP update through the ECC update order API. Each public method
 * first reads the installed base and update versions into fields that buildUOC and verifyTheUpdate
 * then read, so those helpers depend on that order. downloadAndInstallUpdate orders the updates
 * that supersede the base version and keeps the latest one only if it is newer than the installed
 * update. It downloads that update with one HTTPS retry, extracts it, runs its install script as
 * root and records the new version in a properties file.
 */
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
import com.ibm.servicestation.update.detail.MCPUpdateDetail;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

public class UpdateMCP {
	// "UpdateMCP" class
	// This class contains the methods to download and install an MCP update guided 
	// by the ECC API.
	
	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	static final String SLASH = System.getProperty("file.separator");

	static final String INSTALL_SCRIPT_NAME = "install.sh";
	
	/**
	 * Read again at the start of each public call; buildUOC builds the default update id from it.
	 */
	String installedMCPbaseVersion = null;
	/**
	 * When null, any update found counts as newer; it is also passed to the install script as its
	 * second argument.
	 */
	String installedMCPupdateVersion = null;
	
	/**
	 * Set only after the install script succeeded and the version was stored; otherwise it stays
	 * null.
	 */
	private String justInstalledVersion = null;
	
	/**
	 * Orders and checks an update without downloading it and without choosing a transport. Returns
	 * null when none is found, access is refused, or the latest update is not newer.
	 */
	public MCPUpdateDetail checkForUpdate() throws Exception {
		MCPUpdateDetail mud = null;
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateIdExpansionDetail latestUpdate = null;
		
		logger.debug("checkForUpdate()",this);
		
		installedMCPbaseVersion = UpdateHelpers.getMCPVersion();
		installedMCPupdateVersion = UpdateHelpers.getInstalledMCPUpdateVersion(installedMCPbaseVersion);

		buildUOC(uoc, null, null);
		
		latestUpdate = orderTheUpdate(uoc);
		if (null == latestUpdate) {
			return null;
		}
		mud = verifyTheUpdate(latestUpdate, uoc);
		
		return mud;
	}

	/**
	 * Returns false when there is nothing newer to install and true after a full install. Throws
	 * when download, extraction, the script or version storage fails.
	 */
	public boolean downloadAndInstallUpdate(CheckUpdateDetail cud) throws Exception {
		MCPUpdateDetail mud = null;
		boolean downloadFailed = false;
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateOrderContext uoc2 = null;
		UpdateIdExpansionDetail latestUpdate = null;
		
		logger.debug("downloadAndInstallUpdate()",this);
		
		installedMCPbaseVersion = UpdateHelpers.getMCPVersion();
		installedMCPupdateVersion = UpdateHelpers.getInstalledMCPUpdateVersion(installedMCPbaseVersion);

		// The first attempt downloads over DDPS; the HTTPS order below is built only if that
		// attempt throws.
		buildUOC(uoc, Transport.DDPS, null);
		
		latestUpdate = orderTheUpdate(uoc);
		if (null == latestUpdate) {
			logger.debug("downloadAndPrepareUpdate() finished: no update found.");
			return false;
		}
		mud = verifyTheUpdate(latestUpdate, uoc);
		if (mud == null) {
			return false;
		}

	    // Files land in the mcp folder under the download path and are cleaned up after the
	    // install step.
	    File targetDownloadDirectory = new File(UpdateHelpers.getDownloadPath() + 
	    		SLASH + "mcp");
	    uoc.setDownloadPathname(targetDownloadDirectory);
	    
		// These status messages are cleared only after success, at the end of this method.
		cud.setStatusMessage(Messages.update_service_download_mcp);
		cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadMcp");

		try {
			try {
				uoc.downloadUpdates();
				logger.debug("Download " + mud.getUpdateId()+" successful 1st attempt", this);
			} catch (Exception e) {
				logger.error("Download " + mud.getUpdateId()+" failed 1st attempt:\n"+e, this);
				// Retry using HTTPS
				uoc2 = new UpdateOrderContext();

				// The retry orders the exact update id found earlier with supersedes turned off,
				// so it fetches that same update rather than a newer one.
				buildUOC(uoc2, Transport.HTTPS, latestUpdate.getUpdateId());
				
				uoc2.setDownloadPathname(targetDownloadDirectory);
				try {
					// If the reorder now finds nothing, it is treated as a failed download.
					if (null == orderTheUpdate(uoc2)) {
						throw new UpdateException(UpdateException.DOWNLOAD_FAILED, null);
					}
					uoc2.downloadUpdates();
					logger.debug("Download " + mud.getUpdateId()+" successful 2nd attempt", this);
				} catch (Exception e2) {
					logger.error("Download " + mud.getUpdateId()+" failed 2nd attempt:\n"+e2, this);
					downloadFailed = true;
					// The rethrow follows setting downloadFailed, so the finally block cleans the
					// directory; after a successful download the files are kept for the install
					// step.
					throw e2;
				}
			}
		} finally {
			logger.debug("Download finally() - " + downloadFailed, this);
			// Prevent failed download from mucking up future attempts
			if (downloadFailed) {
				UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
			}
		}
		
		cud.setStatusMessage(Messages.update_service_apply_mcp);
		cud.setLabelStatusMessage("labelHealthUpdateServiceApplyMcp");
		
		// install the files
		
		NativeCommand nativeCommand = new NativeCommand();
		int rc;
		String cmdString;

		try {
			
			// Zips are extracted into the directory they were downloaded to, and the install
			// script must then be found there.
			if (!UpdateHelpers.extractZips(uoc,
					targetDownloadDirectory.getPath(),
					targetDownloadDirectory.getPath())) {
				throw new UpdateException(UpdateException.EXTRACT_MCP_FAILED, null);
			}           

			// Make install script executable
			cmdString = "chmod +x " + targetDownloadDirectory.getPath() + SLASH + 
					INSTALL_SCRIPT_NAME;
			logger.debug("Command: "+cmdString);
			rc = nativeCommand.exec(cmdString);
			if (rc != 0) {
				logger.error("Failed: "+nativeCommand.getCommandOutput());
				// A failed chmod stops the install before the script runs.
				throw new UpdateException(UpdateException.CHMOD_FAILED, null);
			}

			cmdString = "sudo -u root " + targetDownloadDirectory.getPath() + SLASH + INSTALL_SCRIPT_NAME + " " 
					+ targetDownloadDirectory.getPath()+" "+installedMCPupdateVersion;
			logger.debug("Command: "+cmdString);
			// The script gets the download directory and the installed update version; a null
			// version is joined into the command as the text null.
			rc = nativeCommand.exec(cmdString);
			logger.debug("Return code: "+rc);
			logger.debug("Output: "+nativeCommand.getCommandOutput());
			
			if (rc != 0) {
				throw new UpdateException(UpdateException.INSTALL_MCP_FAILED, null);
			}
		} catch (Exception e2) {
			logger.error("Install MCP failed: "+e2);
			throw e2;
		} finally {
			logger.debug("Install finally()", this);
			// Cleanup runs after every install attempt, whether it succeeded or failed.
			UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
		}

		// If the version cannot be stored, the whole update is reported as failed, even though the
		// script already ran.
		if (!storeVersion(mud.getVersion())) {
			throw new UpdateException(UpdateException.INSTALL_MCP_FAILED, null);
		}

		justInstalledVersion = mud.getVersion();
		
		cud.setStatusMessage(null);
		cud.setLabelStatusMessage(null);

		return true;
	}
	
	
	public String getJustIntalledVersion() {
		return justInstalledVersion;
	}


	private void buildUOC(UpdateOrderContext uoc, Transport transport, String update) {
		
		String updateId;
		
		if (null == update) {
			updateId = "ptf/2.0.0.0-STG-SSTN-OS-" + installedMCPbaseVersion; 
			uoc.setIncludeSupersedes(true);
			uoc.setSelectSupersedes(SelectSupersedes.allSuperseding);
		} else {
			updateId = "ptf/" + update;
			uoc.setIncludeSupersedes(false);
		}

		Identity subject = new Identity();
		subject.setProduct(UpdateHelpers.PRODUCT);
		
		String[] updateIds = {updateId};
		uoc.setUpdateIds(updateIds);
		
		// for all MCP update orders
		uoc.setIncludeData(true);
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		uoc.setSubject(subject);

		UpdateHelpers.setSubmitter(uoc, true);
		UpdateHelpers.setPreviewKey(uoc);
		UpdateHelpers.setDownloadTransport(uoc, transport);
		
	}

	/**
	 * Returns null when UpdateHelpers classes the ECCException as update not found or not
	 * authorized, and rethrows any other ECCException. On success, UpdateHelpers.findLatestUpdate
	 * picks the entry from the expansion detail, and disableUnwantedFiles is applied with its id
	 * before any download.
	 */
	private UpdateIdExpansionDetail orderTheUpdate(UpdateOrderContext uoc) throws Exception {
		UpdateIdExpansionDetail latestUpdate = null;

		try {
			uoc.orderUpdates();
			logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
		} catch (ECCException e) {
			logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
			// informational messages
			if (UpdateHelpers.updateNotFound(e)) {
				return null;
			} else if (UpdateHelpers.notAuthorized(e)) {
				return null;
			} else {
				throw e;
			}
		}
		latestUpdate = UpdateHelpers.findLatestUpdate(uoc.getUpdateIdExpansionDetail());
		
		if(null != latestUpdate)
			UpdateHelpers.disableUnwantedFiles(uoc, latestUpdate.getUpdateId());
		
		return latestUpdate;
	}
	
	/**
	 * Uses only the first metadata entry, so an empty array throws. Returns null when the
	 * installed update version is known and compareVersions ranks it at or above the found
	 * version; otherwise returns an MCPUpdateDetail with the id, date, description, download size,
	 * version and enhancements.
	 */
	private MCPUpdateDetail verifyTheUpdate(UpdateIdExpansionDetail ud, UpdateOrderContext uoc) throws Exception {

		MCPUpdateDetail mud = null;
		UpdateMetaData umd = (UpdateMetaData) ud.getMetaData()[0];
		logger.debug("Update found: " + ud.getUpdateId(), this);

		String updateVersion = getUpdateVersion(umd);
		List<String> enhancements = UpdateHelpers.getUpdateEnhancements(umd);
		
		// check if latest MCP update > installed
		if ((installedMCPupdateVersion != null) && 
				(UpdateHelpers.compareVersions(installedMCPupdateVersion,updateVersion) >= 0) ) {
			logger.debug("Latest MCP update NOT newer than installed update.", this);
		} else {
			// found a newer MCP update than installed, then use it			
			logger.debug("Latest MCP update IS newer than installed update.", this);
			mud = new MCPUpdateDetail(ud.getUpdateId(), umd.getReleaseDateTime(),
										umd.getDescription(), UpdateHelpers.getUpdateSize(uoc),
										updateVersion, enhancements);			
		}
		
		return mud;
	}


	private static String getUpdateVersion(UpdateMetaData umd) {
		String ver = umd.getVersion();
		logger.debug("Version from MCP update: " + ver);

		return ver;
	}
	
	/**
	 * Loads update_config.properties from the plugin state location, creating it if it is absent,
	 * sets the MCP version key and writes all properties back, so other keys survive. Any
	 * IOException returns false.
	 */
	private static boolean storeVersion(String version) {
		Properties props = new Properties();
		IPath path = Activator.getDefault().getStateLocation();
		File propFile = new File(path + SLASH +
				"update_config.properties");
		
		logger.debug("Update props file: " + propFile);
		
		// If props file does not yet exist, then create it.
		if (!propFile.exists()) {
			try {
				propFile.createNewFile();
				logger.debug("Created file: update_config.properties");
			} catch (IOException e) {
				logger.error("Error creating file: "+e);
				return false;
			}
		}

		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(propFile);
			props.load(in);
			in.close();

			props.setProperty("com.ibm.servicestation.mcpVersion", version);

			out = new FileOutputStream(propFile);
			props.store(out, null);
			out.close();
			
			logger.debug("Stored version: "+version);

		} catch (IOException e) {
			logger.error("Error storing version: "+e);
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
