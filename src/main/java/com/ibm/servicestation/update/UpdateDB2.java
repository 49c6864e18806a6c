package com.ibm.servicestation.update;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.detail.CheckUpdateDetail;
import com.ibm.servicestation.update.detail.ComponentDetail;
import com.ibm.servicestation.update.detail.DB2UpdateDetail;
import com.ibm.servicestation.update.detail.FileComponentDetail;
import com.ibm.servicestation.update.detail.SSComponentDetail;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles checking, downloading and installing DB2 updates listed in the component update
 * (SScomponents.xml).
 * <p>
 * The DB2 component names the update zip (file id {@link FileComponentDetail#DB2_ZipFileId}) and
 * the install command lines (the cmd list of file id {@link FileComponentDetail#DB2_InstallCmd}).
 * The zip is extracted into a work folder and each command line is run there, in that order, as
 * the DB2 instance user through a login shell. The install succeeded when every command ended with
 * exit value 0 and, if the component names an install success string, that string is in their
 * output.
 */
public class UpdateDB2 {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	static final String SLASH = System.getProperty("file.separator");

	/** The DB2 instance user the install commands run as. */
	public static final String DB2_USER = "db2inst1";

	/** Folder under the download folder that the DB2 zip is extracted into. */
	static final String WORK_DIR_NAME = "work";

	// Instance Variables
	String installedVersion = null;
	private String justInstalledVersion = null;
	/** Install command lines of the DB2 component last read by getDB2UpdateDetail. */
	private List<String> installCmdList = null;

	/**
	 * Method for checking for a new DB2 version.
	 *
	 * @param sscd (SSComponentDetail) the components of the component update
	 * @return the DB2 update, or null when DB2 is not installed, the component update has no
	 *         DB2 component, or its update is not newer, not applicable or not orderable
	 * @throws Exception when ordering fails for another reason than "not found"
	 */
	public DB2UpdateDetail checkForUpdate(SSComponentDetail sscd) throws Exception {

		DB2UpdateDetail db2ud = null;
		UpdateOrderContext uoc = new UpdateOrderContext();

		logger.debug("checkForUpdate()", this);

		db2ud = getApplicableUpdate(sscd);
		if ( db2ud==null ) {
			return null;
		}

		try {
			// Get the update order details.
			buildUOC(uoc, db2ud, null);
			if ( !orderTheUpdate(uoc) ) {
				return null;
			}

			// There can only be one update (order detail).
			if ( -1 == findPackage(uoc, db2ud) ) {
				return null;
			}
		} finally {
			UpdateHelpers.closeUOC(uoc);
		}

		return db2ud;
	}


	/**
	 * Method for downloading and installing DB2 updates.
	 * On input, the update status page info is set, but not updated.
	 *
	 * @param sscd (SSComponentDetail) Contains all the components included in the update
	 * @param cud (CheckUpdateDetail) Allows us to set and update status for the user interface
	 * @return true when a DB2 update was installed, false when there was none to install
	 * @throws Exception when ordering, downloading or installing fails
	 */
	public boolean downloadAndInstallUpdate(SSComponentDetail sscd, CheckUpdateDetail cud) throws Exception {

		DB2UpdateDetail db2ud = null;
		boolean downloadFailed = false;
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateOrderContext uoc2 = null;

		logger.debug("downloadAndInstallUpdate()", this);

		db2ud = getApplicableUpdate(sscd);
		if ( db2ud==null ) {
			return false;
		}

		// Get the update order details.
		buildUOC(uoc, db2ud, Transport.DDPS);
		if ( !orderTheUpdate(uoc) ) {
			UpdateHelpers.closeUOC(uoc);
			return false;
		}

		// There can only be one update (order detail).
		if ( -1 == findPackage(uoc, db2ud) ) {
			UpdateHelpers.closeUOC(uoc);
			throw new UpdateException(UpdateException.DB2_FILE_NOT_FOUND);
		}

		// Download the DB2 update. Try the default DDPS transport first,
		// then once more using HTTPS if that download fails.
		File targetDownloadDirectory = new File(UpdateHelpers.getDownloadPath() + SLASH + "DB2");
		uoc.setDownloadPathname(targetDownloadDirectory);
		cud.setStatusMessage(Messages.update_service_download_db2);
		cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadDb2");
		try {
			FileHelper.remove(targetDownloadDirectory);
			uoc.downloadUpdates();
			logger.debug("Download " + db2ud.getUpdateId() + " successful 1st attempt", this);
		} catch (Exception e) {
			logger.debug("Download " + db2ud.getUpdateId() + " failed 1st attempt\n" + e, this);

			// Try again with HTTPS. Any failures here will end the update.
			// The user can try again manually.
			uoc2 = new UpdateOrderContext();
			buildUOC(uoc2, db2ud, Transport.HTTPS);
			uoc2.setDownloadPathname(targetDownloadDirectory);
			try {
				if ( !orderTheUpdate(uoc2) || -1 == findPackage(uoc2, db2ud) ) {
					throw new UpdateException(UpdateException.DOWNLOAD_FAILED);
				}
				uoc2.downloadUpdates();
				logger.debug("Download " + db2ud.getUpdateId() + " successful 2nd attempt", this);
			}
			catch (Exception e1) {
				logger.debug("Download " + db2ud.getUpdateId() + " failed 2nd attempt\n" + e1, this);
				downloadFailed = true;
				throw e1;
			}
		}
		finally {
			logger.debug("Download finally() - " + downloadFailed, this);
			if (downloadFailed) {
				UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
			}
		}

		try {
			cud.setStatusMessage(Messages.update_service_apply_db2);
			cud.setLabelStatusMessage("labelHealthUpdateServiceApplyDb2");

			// Extract the zip file into the work folder.
			File zipFile = new File(targetDownloadDirectory, db2ud.getZipFilename());
			if ( !zipFile.isFile() ) {
				logger.error("DB2 update zip file not found: " + zipFile);
				throw new UpdateException(UpdateException.DB2_FILE_NOT_FOUND);
			}
			File workDirectory = new File(targetDownloadDirectory, WORK_DIR_NAME);
			logger.debug("DB2 update zip file will be extracted:\n" +
						 "    Source: \"" + zipFile.getPath() + "\"\n" +
						 "    Target: \"" + workDirectory.getPath() + "\"", this);
			workDirectory.mkdirs();
			UpdateHelpers.unzip(zipFile, workDirectory);

			// Run the install commands as the DB2 instance user.
			installDB2(workDirectory, db2ud);

			// Save which version we just installed.
			UpdateHelpers.storeDB2Version(db2ud.getVersion());
			justInstalledVersion = db2ud.getVersion();
			logger.debug("DB2 update installed: " + justInstalledVersion, this);
		} catch (Exception e2) {
			logger.error("Install DB2 failed: " + e2);
			throw e2;
		} finally {
			// Cleanup.
			logger.debug("Install finally()", this);
			UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
		}

		return true;
	}

	public String getJustIntalledVersion() {
		return justInstalledVersion;
	}


	/**
	 * Reads the DB2 update of the component list and checks that it applies: DB2 is installed,
	 * the update is newer, its version prefix matches and the appliance versions are high enough.
	 *
	 * @param sscd (SSComponentDetail)
	 * @return the DB2 update, or null when there is none that applies
	 */
	private DB2UpdateDetail getApplicableUpdate(SSComponentDetail sscd) {

		// Check the current version.
		installedVersion = UpdateHelpers.getCurrentDB2Version();
		if ( installedVersion==null ) {
			logger.warn("Unable to retrieve DB2 version. Assume not installed.");
			return null;
		}
		logger.debug("DB2 current version: " + installedVersion, this);

		// If component detail does not have an update, nothing to do.
		DB2UpdateDetail db2ud = getDB2UpdateDetail(sscd);
		if ( db2ud==null ) {
			logger.debug("DB2 update not found", this);
			return null;
		}
		logger.debug("DB2 update version: " + db2ud.getVersion(), this);

		// Compare versions to see if update is needed.
		int rcode = UpdateHelpers.compareVersions(installedVersion, db2ud.getVersion());
		if ( rcode >= 0 ) {
			logger.debug("Latest DB2 update is NOT newer than installed update.", this);
			return null;
		}
		logger.debug("DB2 update IS newer than installed update.", this);

		// Check to see if update AppliesTo attribute matches version.
		if ( db2ud.getAppliesToVersionPrefix() != null &&
				!installedVersion.startsWith(db2ud.getAppliesToVersionPrefix()) ) {
			logger.debug("DB2 update cannot be applied to current DB2 version.", this);
			return null;
		}
		logger.debug("DB2 update CAN be applied to current DB2 version.", this);

		// Check to see if appliance version meets minimum version needed
		// for update to apply and be supported. That is, both the active
		// appliance version and the current appliance version must be at
		// least the minimum versions in the update.
		logger.debug("Minimum appliance version needed to install this update: " +
				db2ud.getMinAppVersion(), this);
		logger.debug("Minimum appliance version needed to interoperate with this update: " +
				db2ud.getMinAppInteroperateVersion(), this);
		rcode = UpdateHelpers.compareVersions(UpdateAdmin.getActiveApplianceVersion(),
				db2ud.getMinAppVersion());
		if ( rcode < 0 ) {
			logger.debug("Appliance version NOT able to install this DB2 update.", this);
			return null;
		}
		rcode = UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(),
				db2ud.getMinAppInteroperateVersion());
		if ( rcode < 0 ) {
			logger.debug("Appliance version NOT able to function with this DB2 update.", this);
			return null;
		}

		return db2ud;
	}


	/**
	 * Runs the install command lines of the DB2 component in the work folder as the DB2 instance
	 * user. The work folder is handed to that user first, and its files made executable, since
	 * extracting a zip keeps no file modes.
	 *
	 * @param workDirectory the folder the DB2 zip was extracted into
	 * @param db2ud (DB2UpdateDetail)
	 * @throws UpdateException (62) when there is no command, a command fails or the success
	 *         string is missing from the output
	 */
	private void installDB2(File workDirectory, DB2UpdateDetail db2ud) throws UpdateException {

		NativeCommand nativeCommand = new NativeCommand();

		if ( installCmdList == null || installCmdList.isEmpty() ) {
			logger.error("No DB2 install command in the component update.");
			throw new UpdateException(UpdateException.DB2_INSTALL_CMD_FAILED);
		}

		// Change owner of the extracted update files and make them executable.
		String cmdString = "sudo -u root chown -R " + DB2_USER + " " + workDirectory.getPath();
		logger.debug("Command: " + cmdString);
		int rc = nativeCommand.execWait(cmdString);
		if (0 != rc) {
			logger.error("Command failed: " + nativeCommand.getCommandOutput());
			throw new UpdateException(UpdateException.CHOWN_FAILED);
		}
		cmdString = "sudo -u root chmod -R u+rwx " + workDirectory.getPath();
		logger.debug("Command: " + cmdString);
		rc = nativeCommand.execWait(cmdString);
		if (0 != rc) {
			logger.error("Command failed: " + nativeCommand.getCommandOutput());
			throw new UpdateException(UpdateException.CHMOD_FAILED);
		}

		// Run each install command in the work folder, through a login shell of the
		// DB2 instance user so that the DB2 environment is set.
		StringBuilder output = new StringBuilder();
		for (String cmd : installCmdList) {
			String shellCommand = "cd '" + workDirectory.getPath() + "' && " + cmd;
			String[] command = { "su", "-l", "-c", shellCommand, DB2_USER };
			logger.debug("Command (as " + DB2_USER + "): " + shellCommand);
			rc = nativeCommand.execWait(command);
			logger.debug("Return code: " + rc);
			logger.debug("Output: " + nativeCommand.getCommandOutput());
			output.append(nativeCommand.getCommandOutput());
			if (0 != rc) {
				logger.error("DB2 install command failed (rc " + rc + "): " + cmd);
				throw new UpdateException(UpdateException.DB2_INSTALL_CMD_FAILED);
			}
		}

		// The install must report its success string, if the component has one.
		String successString = db2ud.getInstallSuccessString();
		if ( successString != null && successString.length() > 0 &&
				output.indexOf(successString) < 0 ) {
			logger.error("DB2 install output does not hold \"" + successString + "\".");
			throw new UpdateException(UpdateException.DB2_INSTALL_CMD_FAILED);
		}
		logger.debug("DB2 install commands successful!");
	}


	/**
	 * Finds the (single) package within the order detail, if order
	 * was successful, and there is a package.
	 *
	 * @param uoc UpdateOrderContext
	 * @param db2ud DB2UpdateDetail
	 * @return index
	 * 		packageIndex == -1 if no package found
	 * 		otherwise the index of the package found and enabled for download
	 */
	private int findPackage(UpdateOrderContext uoc, DB2UpdateDetail db2ud) {

		UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[0];
		int index = -1;

		if (null != updateDetail.getError()) {
			logger.debug("Update in error: " + updateDetail.getError());
			return index;
		}
		UpdateMetaData umd = (UpdateMetaData)updateDetail.getMetaData()[0];

		if (null != uoc.getUpdatePackages() && null != db2ud.getZipFilename()) {
			logger.debug("db2ud zip name: " + db2ud.getZipFilename());
			for (int i = 0; i < uoc.getUpdatePackages().length; i++) {
				UpdatePackage up = uoc.getUpdatePackage(i);
				logger.debug("UP[" + i + "] name: " + up.getDownloadFilename().getName());
				// Match update package zip name against db2ud zip name
				if (index == -1 && up.getDownloadFilename().getName().equalsIgnoreCase(db2ud.getZipFilename())) {
					index = i;
					// Tell downloadUpdates() to download this update package.
					up.setDownloadEnabled(true);
					db2ud.setReleaseDateTime(umd.getReleaseDateTime());
					db2ud.setSize(up.getSize());
					db2ud.setUpdateId(updateDetail.getUpdateId());
					continue;
				}
				up.setDownloadEnabled(false);
			}
		}
		logger.debug("packageIndex: " + index);
		return index;
	}


	/**
	 * Find a DB2 update detail in an SSComponentDetail object, and keep its install
	 * command lines.
	 *
	 * @param sscd (SSComponentDetail) Will be analyzed for component
	 * listed as "DB2" update.
	 * @return (DB2UpdateDetail)
	 * 		(null) if DB2 update was not found in the SSComponentDetail object.
	 */
	private DB2UpdateDetail getDB2UpdateDetail(SSComponentDetail sscd) {

		DB2UpdateDetail db2ud = null;
		installCmdList = null;
		for (ComponentDetail cd : sscd.getComponents() ) {
			if ( cd.getName() == null || !cd.getName().equalsIgnoreCase(ComponentDetail.DB2_COMPONENT_NAME) ) {
				continue;
			}
			db2ud = new DB2UpdateDetail();
			db2ud.setProduct(cd.getProductName());
			db2ud.setVersion(cd.getVersion());
			db2ud.setUpdateId(cd.getUpdateId());
			db2ud.setMinAppVersion(cd.getMinAppVersion());
			db2ud.setMinAppInteroperateVersion(cd.getMinAppInteroperateVersion());
			db2ud.setAppliesToVersionPrefix(cd.getAppliesToVersionPrefix());
			db2ud.setInstallSuccessString(cd.getInstallSuccessString());
			for (FileComponentDetail fcd : cd.getFiles() ) {
				if ( fcd.getId() == null ) {
					continue;
				}
				if ( fcd.getId().equalsIgnoreCase(FileComponentDetail.DB2_ZipFileId) ) {
					db2ud.setZipFilename(fcd.getName());
				}
				else if ( fcd.getId().equalsIgnoreCase(FileComponentDetail.DB2_InstallCmd) ) {
					installCmdList = new ArrayList<String>();
					if ( fcd.getCmdList() != null ) {
						installCmdList.addAll(fcd.getCmdList());
					}
					else if ( fcd.getName() != null ) {
						// A single command may be given as the name of the file entry.
						installCmdList.add(fcd.getName());
					}
					db2ud.setInstallCmd(String.join("; ", installCmdList));
				}
			}
			logger.debug( "DB2 Update Detail:\n" +
					"    Product ........................ : " + db2ud.getProduct() + "\n" +
					"    Version ........................ : " + db2ud.getVersion() + "\n" +
					"    UpdateId ....................... : " + db2ud.getUpdateId() + "\n" +
					"    MinAppVersion .................. : " + db2ud.getMinAppVersion() + "\n" +
					"    MinAppInteroperateVersion ...... : " + db2ud.getMinAppInteroperateVersion() + "\n" +
					"    AppliesToVersionPrefix ......... : " + db2ud.getAppliesToVersionPrefix() + "\n" +
					"    InstallSuccessString ........... : " + db2ud.getInstallSuccessString() + "\n" +
					"    ZipFilename .................... : " + db2ud.getZipFilename() + "\n" +
					"    InstallCmd ..................... : " + db2ud.getInstallCmd() );
			break;
		}
		return db2ud;
	}


	/**
	 * Builds the UpdateOrderContext object for downloading DB2 updates.
	 * @param uoc (UpdateOrderContext)
	 * @param db2ud (DB2UpdateDetail)
	 * @param transport (Transport) the download transport, or null when only checking
	 */
	private void buildUOC(UpdateOrderContext uoc, DB2UpdateDetail db2ud, Transport transport) {

		String updateId = "ptf/" + db2ud.getUpdateId();
		Identity subject = new Identity();
		subject.setProduct( db2ud.getProduct() );
		String updateIds[] = new String[]{ updateId };
		uoc.setUpdateIds(updateIds);
		uoc.setIncludeData(true);
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		uoc.setIncludeSupersedes(false);
		uoc.setSubject(subject);
		UpdateHelpers.setSubmitter(uoc, false);
		UpdateHelpers.setDownloadTransport(uoc, transport);
	}


	/**
	 * Order the update so that we have UpdateOrderContext object.
	 *
	 * @param uoc UpdateOrderContext
	 * @throws Exception for conditions other than not found
	 * @return boolean (boolean)
	 * 		true indicates that the orderUpdates() succeeded
	 * 		false indicates that the orderUpdates() returned no updates
	 */
	private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception {
		try {
			uoc.orderUpdates();
			logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
		} catch (ECCException e) {
			logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
			if ( UpdateHelpers.productNotFound(e) ) {
				return false;
			}
			else if ( UpdateHelpers.updateNotFound(e) ) {
				return false;
			}
			else {
				throw e;
			}
		}
		if (null == uoc.getUpdateIdExpansionDetail() || uoc.getUpdateIdExpansionDetail().length == 0) {
			logger.warn("No updates found", this);
			return false;
		}
		if (uoc.getUpdateIdExpansionDetail().length > 1) {
			// Should never get here
			logger.warn("More than 1 update found", this);
			throw new UpdateException(UpdateException.UNEXPECTED_ERROR, null);
		}
		return true;
	}
}
