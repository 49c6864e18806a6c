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
import com.ibm.servicestation.update.detail.DSCLIUpdateDetail;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.List;

/**
 * Orders, downloads and installs the DS CLI (DS8000 command line interface) update through the ECC
 * update service. The installed version is the one the DS CLI installer records
 * (UpdateHelpers.getCurrentDscliVersion()); the update package is a zip holding the install script
 * install.sh, which installs the DS CLI and records its new version.
 */
public class UpdateDSCLI {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	static final String SLASH = System.getProperty("file.separator");

	static final String INSTALL_SCRIPT_NAME = "install.sh";

	String installedVersion = null;

	private String justInstalledVersion = null;

	/**
	 * This only checks; no transport is set and nothing is downloaded. It returns null when no
	 * update is found, access is not authorized, or the latest update is not newer than the
	 * installed DS CLI. With no DS CLI installed, the latest update counts as newer.
	 */
	public DSCLIUpdateDetail checkForUpdate() throws Exception {
		DSCLIUpdateDetail dud = null;
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateIdExpansionDetail latestUpdate = null;

		logger.debug("checkForUpdate()", this);

		installedVersion = UpdateHelpers.getCurrentDscliVersion();

		try {
			buildUOC(uoc, null, null);

			latestUpdate = orderTheUpdate(uoc);
			if (null == latestUpdate) {
				return null;
			}
			dud = verifyTheUpdate(latestUpdate, uoc);
		} finally {
			UpdateHelpers.closeUOC(uoc);
		}

		return dud;
	}

	/**
	 * Returns false when there is nothing newer to install, and true only after install.sh has
	 * returned 0. Download and install failures are thrown to the caller.
	 */
	public boolean downloadAndInstallUpdate(CheckUpdateDetail cud) throws Exception {
		DSCLIUpdateDetail dud = null;
		boolean downloadFailed = false;
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateOrderContext uoc2 = null;
		UpdateIdExpansionDetail latestUpdate = null;

		logger.debug("downloadAndInstallUpdate()", this);

		installedVersion = UpdateHelpers.getCurrentDscliVersion();

		// The first attempt uses DDPS. The HTTPS retry below orders by exact update id, so both
		// attempts fetch the same update.
		buildUOC(uoc, Transport.DDPS, null);

		latestUpdate = orderTheUpdate(uoc);
		if (null == latestUpdate) {
			logger.debug("downloadAndInstallUpdate() finished: no update found.");
			UpdateHelpers.closeUOC(uoc);
			return false;
		}
		dud = verifyTheUpdate(latestUpdate, uoc);
		if (dud == null) {
			UpdateHelpers.closeUOC(uoc);
			return false;
		}

		File targetDownloadDirectory = new File(UpdateHelpers.getDownloadPath() +
				SLASH + "DSCLI");
		uoc.setDownloadPathname(targetDownloadDirectory);

		cud.setStatusMessage(Messages.update_service_download_dscli);
		cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadDscli");

		try {
			try {
				// Start from an empty folder, so that only this update gets extracted.
				FileHelper.remove(targetDownloadDirectory);
				uoc.downloadUpdates();
				logger.debug("Download " + dud.getUpdateId() + " successful 1st attempt", this);
			} catch (Exception e) {
				logger.error("Download " + dud.getUpdateId() + " failed 1st attempt:\n" + e, this);
				// Retry using HTTPS
				uoc2 = new UpdateOrderContext();

				buildUOC(uoc2, Transport.HTTPS, latestUpdate.getUpdateId());

				uoc2.setDownloadPathname(targetDownloadDirectory);
				try {
					if (null == orderTheUpdate(uoc2)) {
						throw new UpdateException(UpdateException.DOWNLOAD_FAILED, null);
					}
					uoc2.downloadUpdates();
					logger.debug("Download " + dud.getUpdateId() + " successful 2nd attempt", this);
				} catch (Exception e2) {
					logger.error("Download " + dud.getUpdateId() + " failed 2nd attempt:\n" + e2, this);
					downloadFailed = true;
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

		cud.setStatusMessage(Messages.update_service_apply_dscli);
		cud.setLabelStatusMessage("labelHealthUpdateServiceApplyDscli");

		// install the files

		NativeCommand nativeCommand = new NativeCommand();
		int rc;
		String cmdString;

		try {
			// The packages are those of the order that downloaded them.
			UpdateOrderContext downloaded = (uoc2 != null) ? uoc2 : uoc;
			if (!UpdateHelpers.extractZips(downloaded,
					targetDownloadDirectory.getPath(),
					targetDownloadDirectory.getPath())) {
				throw new UpdateException(UpdateException.EXTRACT_FAILED, null);
			}

			// Make install script executable
			cmdString = "chmod +x " + targetDownloadDirectory.getPath() + SLASH +
					INSTALL_SCRIPT_NAME;
			logger.debug("Command: " + cmdString);
			rc = nativeCommand.execWait(cmdString);
			if (rc != 0) {
				logger.error("Failed: " + nativeCommand.getCommandOutput());
				throw new UpdateException(UpdateException.CHMOD_FAILED, null);
			}

			// The script runs as root and receives the extraction directory and the version
			// of the update as its two arguments.
			cmdString = "sudo -u root " + targetDownloadDirectory.getPath() + SLASH + INSTALL_SCRIPT_NAME + " "
					+ targetDownloadDirectory.getPath() + " " + dud.getVersion();
			logger.debug("Command: " + cmdString);
			rc = nativeCommand.execWait(cmdString);
			logger.debug("Return code: " + rc);
			logger.debug("Output: " + nativeCommand.getCommandOutput());

			if (rc != 0) {
				throw new UpdateException(UpdateException.UNEXPECTED_ERROR, null);
			}
		} catch (Exception e2) {
			logger.error("Install DSCLI failed: " + e2);
			throw e2;
		} finally {
			logger.debug("Install finally()", this);
			// The download directory and order contexts are cleaned up whether the install
			// succeeded or failed.
			UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
		}

		// The installer records the new version; it is what getCurrentDscliVersion now reports.
		logger.debug("DSCLI version after install: " + UpdateHelpers.getCurrentDscliVersion(), this);

		justInstalledVersion = dud.getVersion();

		// Status messages are cleared here only on success.
		cud.setStatusMessage(null);
		cud.setLabelStatusMessage(null);

		return true;
	}


	public String getJustIntalledVersion() {
		return justInstalledVersion;
	}


	/**
	 * With no update id, this orders the base DSCLI id and asks for all superseding updates, so the
	 * newest one can be picked. With an id, it orders exactly that update without supersedes.
	 */
	private void buildUOC(UpdateOrderContext uoc, Transport transport, String update) {

		String updateId;

		if (null == update) {
			updateId = "ptf/" + UpdateHelpers.DSCLI_UPDATE;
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

		// for all DSCLI update orders
		uoc.setIncludeData(true);
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		uoc.setSubject(subject);

		UpdateHelpers.setSubmitter(uoc, true);
		UpdateHelpers.setPreviewKey(uoc);
		UpdateHelpers.setDownloadTransport(uoc, transport);

	}

	/**
	 * Returns null when the update is not found or the caller is not authorized. Any other
	 * ECCException propagates. When an update is found, every file except those of the latest
	 * update is disabled for download.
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

		if (null != latestUpdate)
			UpdateHelpers.disableUnwantedFiles(uoc, latestUpdate.getUpdateId());

		return latestUpdate;
	}

	/**
	 * Returns null when the installed DS CLI is equal to or newer than the update. Only the first
	 * metadata entry is read for the version, description and release date.
	 */
	private DSCLIUpdateDetail verifyTheUpdate(UpdateIdExpansionDetail ud, UpdateOrderContext uoc) throws Exception {

		DSCLIUpdateDetail dud = null;
		UpdateMetaData umd = (UpdateMetaData) ud.getMetaData()[0];
		logger.debug("Update found: " + ud.getUpdateId(), this);

		String updateVersion = umd.getVersion();
		logger.debug("Version from DSCLI update: " + updateVersion, this);
		List<String> enhancements = UpdateHelpers.getUpdateEnhancements(umd);

		// check if latest DSCLI update > installed
		if ((installedVersion != null) &&
				(UpdateHelpers.compareVersions(installedVersion, updateVersion) >= 0) ) {
			logger.debug("Latest DSCLI update NOT newer than installed DSCLI.", this);
		} else {
			logger.debug("Latest DSCLI update IS newer than installed DSCLI.", this);
			dud = new DSCLIUpdateDetail(ud.getUpdateId(), umd.getReleaseDateTime(),
										umd.getDescription(), UpdateHelpers.getUpdateSize(uoc),
										updateVersion, enhancements);
		}

		return dud;
	}

}
