package com.ibm.servicestation.update;

import com.ibm.ecc.common.Config;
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
import com.ibm.servicestation.update.detail.FileComponentDetail;
import com.ibm.servicestation.update.detail.SSComponentDetail;
import com.ibm.servicestation.update.detail.TADDMUpdateDetail;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.File;
import java.io.FileInputStream;
import java.lang.invoke.MethodHandles;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.osgi.util.NLS;

/**
 * Handles checking and downloading TADDM only updates from DDPS.
 */
public class UpdateTADDM {

	// Constants
	final static String COPYRIGHT = "IBM Confidential" + "\n"
									+ "Technical Support Appliance Version 2 Release 11 Modification 0" + "\n"
									+ "(C) Copyright IBM Corp. 2011, 2022";
	final static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	final static String SLASH = System.getProperty("file.separator");
	final static String TADDM_HOME = "/opt/ibm/taddm";
	public final static String TADDM_LOGS_DIR = TADDM_HOME + "/dist" + "/log";
	public final static String TADDM_INSTALL_LOGS_DIR = TADDM_HOME + "/installLogs";
	public final static String TADDM_SUPPORT_BIN_DIR = TADDM_HOME + "/dist" + "/support" + "/bin";
	public final static String UPGRADE_BACKUP_DIRECTORY = "/home/taddmusr" + "/upgrade";
	public final static String UPGRADE_BACKUP_TAR_FILE = UPGRADE_BACKUP_DIRECTORY + "/TADDMdist.tar.gz";
	public final static String CREDS_FILE = "/credentials.bin";
	public final static String SCOPES_FILE = "/scopes.xml";
	public final static String PROPS_FILE = "/TADDMSec.properties";
	private final static String AUTHCONFIG_SH = TADDM_HOME + "/dist" + "/bin" + "/authconfig.sh";
	private final static String AUTHCONFIG_RESTORE = "{0} -u {1} -p {2} -m -f {3} -k {4}";
	private final static String AUTHCONFIG_DUMP = "{0} -u {1} -p {2} -o -d -f {3}";
	public final static String TADDM_USER = "taddmusr";
	public final static String DEFAULT_USER = "administrator";

	static final int MAX_INSTALL_ATTEMPTS = 3;

	// Instance Variables
	String installedVersion = null;
	String updateVersion = null;
	private String justInstalledVersion = null;

	/**
	 * Result of a TADDM upgrade, as read from the install status log.
	 */
	public class UpgradeStatus {
		private Properties props_;
		private boolean overallSuccess_;
		private boolean upgradeDBSuccess_;
		private boolean upgradeFilesSuccess_;

		UpgradeStatus(Properties props, boolean overallSuccess, boolean upgradeDBSuccess,
				boolean upgradeFilesSuccess) {
			props_ = props;
			overallSuccess_ = overallSuccess;
			upgradeDBSuccess_ = upgradeDBSuccess;
			upgradeFilesSuccess_ = upgradeFilesSuccess;
		}


		public Properties getProps() {
			return props_;
		}

		public boolean upgradeSuccessful() {
			return overallSuccess_;
		}

		public boolean upgradeDBSuccessful() {
			return upgradeDBSuccess_;
		}

		public boolean upgradeFilesSuccessful() {
			return upgradeFilesSuccess_;
		}

	}


	/**
	 * Method for checking for a new TADDM version.
	 *
	 * @param sscd
	 * @throws Exception
	 */
	public TADDMUpdateDetail checkForUpdate(SSComponentDetail sscd) throws Exception {

		TADDMUpdateDetail tud = null;
		UpdateOrderContext uoc = new UpdateOrderContext();

		logger.debug("checkForUpdate()", this);

		// Check the current version.
		installedVersion = UpdateHelpers.getTADDMVersion();
		if ( installedVersion==null ) {
			logger.warn("Unable to retrieve TADDM version. Assume not installed.");
			return null;
		}
		logger.debug("TADDM current version: " + installedVersion, this);

		// If component detail does not have an update, nothing to do.
		tud = getTADDMUpdateDetail(sscd);
		if ( tud==null ) {
			logger.debug("TADDM update not found", this);
			return null;
		}
		logger.debug("TADDM update version: " + tud.getVersion(), this);

		// Compare versions to see if update is needed.
		int rcode = UpdateHelpers.compareVersions(installedVersion, tud.getVersion());
		if ( rcode >= 0 ) {
			logger.debug("Latest TADDM update is NOT newer than installed update.", this);
			return null;
		}
		logger.debug("TADDM update IS newer than installed update.", this);

		// Check to see if update AppliesTo attribute matches version.
		if ( tud.getAppliesToVersionPrefix() != null &&
				!installedVersion.startsWith(tud.getAppliesToVersionPrefix()) ) {
			logger.debug("TADDM update cannot be applied to current TADDM version.", this);
			return null;
		}
		logger.debug("TADDM update CAN be applied to current TADDM version.", this);

		// Check to see if appliance version meets minimum version needed
		// for update to apply and be supported. That is, both the active
		// appliance version and the current appliance version must be at
		// least the minimum versions in the update.
		logger.debug("Minimum appliance version needed to install this update: " +
				tud.getMinAppVersion(), this);
		logger.debug("Minimum appliance version needed to interoperate with this update: " +
				tud.getMinAppInteroperateVersion(), this);
		rcode = UpdateHelpers.compareVersions(UpdateAdmin.getActiveApplianceVersion(),
				tud.getMinAppVersion());
		if ( rcode < 0 ) {
			logger.debug("Appliance version NOT able to install this TADDM update.", this);
			return null;
		}
		rcode = UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(),
				tud.getMinAppInteroperateVersion());
		if ( rcode < 0 ) {
			logger.debug("Appliance version NOT able to function with this TADDM update.", this);
			return null;
		}

		// Get the update order details from DDPS.
		buildUOC(uoc, tud, null);
		if ( !orderTheUpdate(uoc) ) {
			return null;
		}

		// There can only be one update (order detail).
		int packageIndex = findPackage(uoc, tud);
		if (-1 == packageIndex) {
			return null;
		}

		return tud;
	}


	/**
	 * Method for downloading and installing TADDM only updates.
	 * On input, the update status page info is set, but not updated.
	 *
	 * @param sscd (SSComponentDetail) Contains all the components included in the update
	 * @param cud (CheckUpdateDetail) Allows us to set and update status for the user interface
	 * @throws Exception
	 */
	public boolean downloadAndInstallUpdate(SSComponentDetail sscd, CheckUpdateDetail cud) throws Exception {

		TADDMUpdateDetail tud = null;
		boolean downloadFailed = false;
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateOrderContext uoc2 = null;

		logger.debug("downloadAndInstallUpdate()", this);

		// Check the current version.
		installedVersion = UpdateHelpers.getTADDMVersion();
		if ( installedVersion==null ) {
			logger.warn("Unable to retrieve TADDM version. Assume not installed.");
			return false;
		}
		logger.debug("TADDM current version: " + installedVersion, this);

		// If component detail does not have an update, nothing to do.
		tud = getTADDMUpdateDetail(sscd);
		if ( tud==null ) {
			logger.debug("TADDM update not found", this);
			return false;
		}
		logger.debug("TADDM update version: " + tud.getVersion(), this);

		// Compare versions to see if update is really needed.
		int rcode = UpdateHelpers.compareVersions(installedVersion, tud.getVersion());
		if ( rcode >= 0 ) {
			logger.debug("Latest TADDM update is NOT newer than installed update.", this);
			return false;
		}
		logger.debug("TADDM update IS newer than installed update.", this);

		// Check to see if update AppliesTo attribute matches version.
		if ( tud.getAppliesToVersionPrefix() != null &&
				!installedVersion.startsWith(tud.getAppliesToVersionPrefix()) ) {
			logger.debug("TADDM update cannot be applied to current TADDM version.", this);
			return false;
		}
		logger.debug("TADDM update CAN be applied to current TADDM version.", this);

		// Check to see if appliance version meets minimum version needed
		// for update to apply and be supported. That is, both the active
		// appliance version and the current appliance version must be at
		// least the minimum versions in the update.
		logger.debug("Minimum appliance version needed to install this update: " +
				tud.getMinAppVersion(), this);
		logger.debug("Minimum appliance version needed to interoperate with this update: " +
				tud.getMinAppInteroperateVersion(), this);
		rcode = UpdateHelpers.compareVersions(UpdateAdmin.getActiveApplianceVersion(),
				tud.getMinAppVersion());
		if ( rcode < 0 ) {
			logger.debug("Appliance version NOT able to install this TADDM update.", this);
			return false;
		}
		rcode = UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(),
				tud.getMinAppInteroperateVersion());
		if ( rcode < 0 ) {
			logger.debug("Appliance version NOT able to function with this TADDM update.", this);
			return false;
		}

		// Get the update order details from DDPS.
		buildUOC(uoc, tud, Transport.DDPS);
		if ( !orderTheUpdate(uoc) ) {
			return false;
		}

		// There can only be one update (order detail).
		int packageIndex = findPackage(uoc, tud);
		if (-1 == packageIndex) {
			// Should never get here
			throw new UpdateException(UpdateException.TADDM_FILE_NOT_FOUND);
		}

		// Download the TADDM update. Try the default DDPS transport first,
		// then once more using HTTPS if that download fails.
		File targetDownloadDirectory = new File(Config.getRootDataDirectory().getPath()
				+ SLASH + "downloads" + SLASH + "TADDM");
		uoc.setDownloadPathname(targetDownloadDirectory);
		cud.setStatusMessage(Messages.update_service_download_taddm);
		cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadTaddm");
		try {
			FileHelper.remove(targetDownloadDirectory);
			uoc.downloadUpdates();
			logger.debug("Download " + tud.getUpdateId() + " successful 1st attempt", this);
		} catch (Exception e) {
			logger.debug("Download " + tud.getUpdateId() + " failed 1st attempt\n" + e, this);

			// Try again with HTTPS. Any failures here will end the update.
			// The user can try again manually.
			uoc2 = new UpdateOrderContext();
			buildUOC(uoc2, tud, Transport.HTTPS);
			uoc2.setDownloadPathname(targetDownloadDirectory);
			try {
				if ( !orderTheUpdate(uoc2) || -1 == findPackage(uoc2, tud) ) {
					throw new UpdateException(UpdateException.DOWNLOAD_FAILED);
				}
				uoc2.downloadUpdates();
				logger.debug("Download " + tud.getUpdateId() + " successful 2nd attempt", this);
			}
			catch (Exception e1) {
				logger.debug("Download " + tud.getUpdateId() + " failed 2nd attempt\n" + e1, this);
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

		NativeCommand nativeCommand = new NativeCommand();
		try {
			// Extract the zip file.
			cud.setStatusMessage(Messages.update_service_apply_taddm);
			cud.setLabelStatusMessage("labelHealthUpdateServiceApplyTaddm");
			File zipFile = new File(targetDownloadDirectory, tud.getZipFilename());
			logger.debug("TADDM update zip file will be extracted:\n" +
						 "    Source: \"" + zipFile.getPath() + "\"\n" +
						 "    Target: \"" + targetDownloadDirectory.getPath() + "\"", this);
			UpdateHelpers.unzip(zipFile, targetDownloadDirectory);

			// The zip may hold the fixpack under a parent directory given in the
			// update detail. Move it to 'fixpack' directly under the download
			// directory, as that is where the installer expects it to be.
			String parentDir = tud.getZipParentDir();
			if ( !parentDir.equals("/") ) {
				String mvSource = targetDownloadDirectory + parentDir + "/fixpack";
				String mvTarget = targetDownloadDirectory + "/fixpack";
				logger.debug("Rename Directory:\n" +
						"    Source: \"" + mvSource + "\n" +
						"    Target: \"" + mvTarget, this);
				boolean ok = FileHelper.moveUsingRoot(mvTarget, mvSource);
				if (!ok) {
					logger.error("Command failed: " + nativeCommand.getCommandOutput());
					throw new UpdateException(UpdateException.RENAME_FAILED);
				}
				logger.debug("Command successful!");
			}

			// Make the install script executeable.
			String command = targetDownloadDirectory + tud.getInstallCmd();
			String cmdString = "sudo -u root chmod +x " + command;
			logger.debug("Command: " + cmdString);
			int rc = nativeCommand.execWait(cmdString);
			if (0 != rc) {
				logger.error("Command failed: " + nativeCommand.getCommandOutput());
				throw new UpdateException(UpdateException.CHMOD_FAILED);
			}
			logger.debug("Command successful!");

			// Change owner/group of all downloaded update files.
			cmdString = "sudo -u root chown -R "
					+ TADDM_USER + " " + targetDownloadDirectory;
			logger.debug("Command: " + cmdString);
			rc = nativeCommand.execWait(cmdString);
			if (0 != rc) {
				logger.error("Command failed: " + nativeCommand.getCommandOutput());
				throw new UpdateException(22);
			}
			logger.debug("Command successful!");

			// Backup the existing TADDM files
			File bdir = backupTADDM();
			logger.debug("TADDM backup dir: " + bdir);
			if (null == bdir) {
				throw new UpdateException(UpdateException.TADDM_INSTALL_CMD_FAILED);
			}

			// Stop TADDM
			UpdateHelpers.stopTADDM(true);

			// Run TADDM update installer.
			cmdString = "sudo -u root " + command + " " + TADDM_HOME + " -i SILENT -DLICENSE_ACCEPTED=true";
			logger.debug("Command: " + cmdString);

			// Check status in installation log to be sure the upgrade
			// succeeded, and if not, do what must be done to fix it.
			boolean installSuccess = false;
			int installPass = 1;
			while (!installSuccess && (installPass <= MAX_INSTALL_ATTEMPTS)) {
				logger.debug("Install pass: " + installPass);
				rc = nativeCommand.execWait(cmdString);
				if (0 == rc) {
					// Good RC; now check TADDM install log.
					logger.debug("Command successful. Now check TADDM log.");
					UpgradeStatus us = getInstallStatus(tud);
					if (null == us) {
						logger.error("TADDM upgrade failed!");
					} else {
						if (us.upgradeSuccessful()) {
							// Install succeeded! Break the loop.
							installSuccess = true;
						} else {
							// Install failed; did the database upgrade fail?
							if (!us.upgradeDBSuccessful()) {
								UpdateHelpers.stopTADDM(true);
								if (recreateDB()) {
									// recreate worked
									// now need to reset the migration flag,
									// then restore the backup (both run),
									// then set install success when both worked;
									// a second install is not issued.
									installSuccess = resetMigrationStatus() & restoreTADDM(bdir);
									installPass = MAX_INSTALL_ATTEMPTS;
								} else {
									// don't try again with this message
									installPass = MAX_INSTALL_ATTEMPTS;
								}
							}
						}
					}
				} else {
					// Install command failed.
					logger.error("Install command failed!");
					logger.error("Output: " + nativeCommand.getCommandOutput());
				}

				// Increment the install pass
				logger.debug("Install success: " + installSuccess + " Install pass: " + installPass);
				++installPass;
			}

			// Copy install status and messages logs into the TADDM log directory.
			try {
				File tgt1 = new File(TADDM_LOGS_DIR + "/" + "taddm_stderr.log");
				File src1 = new File(targetDownloadDirectory + "/" + "fixpack" + "/" + "taddm_stderr.log");
				File tgt2 = new File(TADDM_LOGS_DIR + "/" + "taddm_" + tud.getVersion() + "_install.log");
				File src2 = new File(TADDM_INSTALL_LOGS_DIR + "/" + "taddm_" + tud.getVersion() + "_install.log");
				File tgt3 = new File(TADDM_LOGS_DIR + "/" + "taddm_" + tud.getVersion() + "_install_msg.log");
				File src3 = new File(TADDM_INSTALL_LOGS_DIR + "/" + "taddm_" + tud.getVersion() + "_install_msg.log");
				FileHelper.copyUsingRoot(tgt1.getAbsolutePath(), src1.getAbsolutePath());
				FileHelper.copyUsingRoot(tgt2.getAbsolutePath(), src2.getAbsolutePath());
				FileHelper.copyUsingRoot(tgt3.getAbsolutePath(), src3.getAbsolutePath());
			} catch (Exception e) {
				logger.info("Error copying install logs: " + e);
			}

			// Did our valiant TADDM attempts to install succeed...
			if ( !installSuccess ) {
				throw new UpdateException(UpdateException.TADDM_INSTALL_CMD_FAILED);
			}  // TADDM update failed

			// Update worked. Update collation changes permissions every
			// time it runs, so we need to change them back each time.
			File taddm_collation_file = new File(UpdateHelpers.getTADDMConfigPath(), "collation.properties" );
			FileHelper.chmodRWX(taddm_collation_file);

			// Start TADDM again, it was stopped for the update.
			logger.debug("TADDM state: " + UpdateHelpers.startTADDM(true));

			// Delete TADDM Backup tar file
			try{
				boolean deleted = FileHelper.removeUsingRoot(UPGRADE_BACKUP_TAR_FILE);
			logger.debug("TADDM backup file deleted: " + deleted, this);
			} catch(Exception e5){
				logger.debug("TADDM backup file delete error: " + e5, this);
			}

			// Save which version we just installed.
			justInstalledVersion = tud.getVersion();
		} catch (Exception e2) {
			logger.error("Install TADDM failed: " + e2);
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


	private boolean recreateDB() {
		logger.debug("recreateDB()");

		String scriptName = "make_db2_db.sh";
		String taddmDir = TADDM_SUPPORT_BIN_DIR  + "/";
		String db2Dir = "/home/db2inst1/";
		File sourceFile = new File(taddmDir + scriptName);
		File targetFile = new File(db2Dir + scriptName);
		NativeCommand nativeCommand = new NativeCommand();

		// Copy script to the db2 instance home directory
		try {
			logger.error("File copied to " + targetFile);
			FileHelper.copy(targetFile, sourceFile);
		} catch (Exception e) {
			logger.error("Error copying file: " + e);
			return false;
		}

		//ensure ^M removed from file
		String cmd1 = "sudo -u root perl -i -pe 's/\\r$//;' " + db2Dir + scriptName;
		int rc = nativeCommand.execWait(cmd1);
		if (0 == rc) {
			logger.debug("Success removing CR chars");
		} else {
			logger.error("Error removing CR chars! -- Output = " + nativeCommand.getCommandOutput());
		}

		//change file permissions
		String cmd2 = "sudo -u root chmod +rxrxrx " + targetFile;
		rc = nativeCommand.execWait(cmd2);
		if (0 == rc) {
			logger.debug("Success changing perms");
		} else {
			logger.error("Error changing perms. -- Output = " + nativeCommand.getCommandOutput());
		}

		// Recreate DB
		String command = db2Dir + scriptName + " taddm";
		String cmd3 = "sudo -u db2inst1 " + command;
		rc = nativeCommand.execWait(cmd3);
		if (0 == rc) {
			logger.debug("DB create successfully!");
			try {
				//sleep for 1 min to allow db2 to start up correctly
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		} else {
			logger.error("DB create failed! -- Output = " + nativeCommand.getCommandOutput());
			return false;
		}

		// Start TADDM and report whether it came up
		int TADDMstate = UpdateHelpers.startTADDM(true);
		logger.debug("TADDM state: " + TADDMstate);
		if (TADDMstate == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds the (single) package within the order detail, if order
	 * was successful, and there is a package.
	 *
	 * @param uoc UpdateOrderContext
	 * @param tud TADDMUpdateDetail
	 * @return index
	 * 		packageIndex == -1 if no package found
	 * 		otherwise the index of the package found and enabled for download
	 */
	private int findPackage(UpdateOrderContext uoc, TADDMUpdateDetail tud) {

		UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[0];
		int index = -1;

		if (null != updateDetail.getError()) {
			// Should never get here
			logger.debug("Update in error: " + updateDetail.getError());
			return index;
		}
		UpdateMetaData umd = (UpdateMetaData)updateDetail.getMetaData()[0];

		if (null != uoc.getUpdatePackages() && uoc.getUpdatePackages().length > 0) {
			logger.debug("tud zip name: " + tud.getZipFilename());
			for (int i = 0; i < uoc.getUpdatePackages().length; i++) {
				UpdatePackage up = uoc.getUpdatePackage(i);
				logger.debug("UP[" + i + "] name: " + up.getDownloadFilename().getName());
				// Match update package zip name against tud zip name
				if (up.getDownloadFilename().getName().equalsIgnoreCase(tud.getZipFilename())) {
					index = i;
					// Tell downloadUpdates() to download this update package.
					up.setDownloadEnabled(true);
					tud.setReleaseDateTime(umd.getReleaseDateTime());
					tud.setSize(uoc.getUpdatePackages()[index].getSize());
					tud.setUpdateId(updateDetail.getUpdateId());
					break;
				}
				up.setDownloadEnabled(false);
			}
		}
		logger.debug("packageIndex: " + index);
		return index;
	}


	/**
	 * Find a TADDM update detail in an SSComponentDetail object.
	 *
	 * @param sscd (SSComponentDetail) Will be analyzed for component
	 * listed as "TADDM" update.
	 * @return (TADDMUpdateDetail)
	 * 		(null) if TADDM update was not found in the SSComponentDetail object.
	 */
	private TADDMUpdateDetail getTADDMUpdateDetail(SSComponentDetail sscd) {

		TADDMUpdateDetail tud = null;
		for (ComponentDetail cd : sscd.getComponents() ) {
			if ( !cd.getName().equalsIgnoreCase("TADDM") ) {
				continue;
			}
			tud = new TADDMUpdateDetail();
			tud.setProduct(cd.getProductName());
			tud.setVersion(cd.getVersion());
			tud.setUpdateId(cd.getUpdateId());
			tud.setMinAppVersion(cd.getMinAppVersion());
			tud.setMinAppInteroperateVersion(cd.getMinAppInteroperateVersion());
			tud.setAppliesToVersionPrefix(cd.getAppliesToVersionPrefix());
			tud.setInstallSuccessString(cd.getInstallSuccessString());
			for (FileComponentDetail fcd : cd.getFiles() ) {
				if ( fcd.getId().equalsIgnoreCase("taddm_zip") ) {
					tud.setZipFilename(fcd.getName());
				}
				else if ( fcd.getId().equalsIgnoreCase("taddm_install_cmd") ) {
					tud.setInstallCmd(fcd.getName());
				}
				else if ( fcd.getId().equalsIgnoreCase("taddm_install_log") ) {
					tud.setLogFilename(fcd.getName());
				}
				else if ( fcd.getId().equalsIgnoreCase("taddm_zip_parent_dir") ) {
					tud.setZipParentDir(fcd.getName());
				}
			}
			logger.debug( "TADDM Update Detail:\n" +
					"    Product ........................ : " + tud.getProduct() + "\n" +
					"    Version ........................ : " + tud.getVersion() + "\n" +
					"    UpdateId ....................... : " + tud.getUpdateId() + "\n" +
					"    MinAppVersion .................. : " + tud.getMinAppVersion() + "\n" +
					"    MinAppInteroperateVersion ...... : " + tud.getMinAppInteroperateVersion() + "\n" +
					"    AppliesToVersionPrefix ......... : " + tud.getAppliesToVersionPrefix() + "\n" +
					"    InstallSuccessString ........... : " + tud.getInstallSuccessString() + "\n" +
					"    ZipFilename .................... : " + tud.getZipFilename() + "\n" +
					"    LogFilename .................... : " + tud.getLogFilename() + "\n" +
					"    InstallCmd ..................... : " + tud.getInstallCmd() + "\n" +
					"    ZipParentDir ................... : " + tud.getZipParentDir() );
			break;
		}
		return tud;
	}


	/**
	 * Builds the UpdateOrderContext object for downloading TADDM updates.
	 * @param uoc (UpdateOrderContext)
	 * @param tud (TADDMUpdateDetail)
	 */
	private void buildUOC(UpdateOrderContext uoc, TADDMUpdateDetail tud, Transport transport) {

		String updateId = "ptf/" + tud.getUpdateId();
		Identity subject = new Identity();
		subject.setProduct( tud.getProduct() );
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
	 * Hides the password in a command line before it is logged.
	 */
	private static String maskPassword(String text, String password) {
		if (password == null || password.isEmpty()) {
			return text;
		}
		return text.replace(password, "********");
	}


	/**
	 * Back up the existing TADDM files.
	 * @return the File representing the backup directory
	 */
	private File backupTADDM() {
		NativeCommand nativeCommand = new NativeCommand();
		String cmd = null;

		File backupParentDir = new File(UPGRADE_BACKUP_DIRECTORY);
		if (!backupParentDir.exists()) {
			// Create upgrade directory
			cmd = "sudo -u " + TADDM_USER + " mkdir " + backupParentDir.getAbsolutePath();
			logger.debug("cmd: " + cmd);
			int rc = nativeCommand.execWait(cmd);
			if (0 != rc) {
				logger.error("Error creating upgrade parent directory. " + nativeCommand.getCommandOutput());
				return null;
			}
			logger.debug("Success creating upgrade parent directory.");
		}

		Calendar c = Calendar.getInstance();
		Long timeInMillis = c.getTimeInMillis();
		File backupDir = new File(UPGRADE_BACKUP_DIRECTORY + SLASH + timeInMillis.toString());
		cmd = "sudo -u " + TADDM_USER + " mkdir " + backupDir.getAbsolutePath();
		logger.debug("cmd: " + cmd);
		int rc = nativeCommand.execWait(cmd);
		if (0 == rc) {
			logger.debug("Success creating upgrade directory. ");

            // Read the encrypted password from the properties file
            String taddm_password =  TaddmCredentialProperties.getInstance().getTADDMPassword();

			Object[] bindings = { AUTHCONFIG_SH , DEFAULT_USER , taddm_password, backupDir + CREDS_FILE };
			String s = NLS.bind(AUTHCONFIG_DUMP, bindings);
			cmd = "sudo -u " + TADDM_USER + " " + s;
			logger.debug("cmd: " + maskPassword(cmd, taddm_password));
			rc = nativeCommand.execWait(cmd);
			if (0 == rc) {
				logger.debug("Credentials saved!");
				s = "cp " + TADDM_HOME + "/dist" + "/etc" + PROPS_FILE + " " + backupDir;
				cmd = "sudo -u " + TADDM_USER + " " + s;
				logger.debug("cmd: " + cmd);
				rc = nativeCommand.execWait(cmd);
				if (0 == rc ) {
					logger.debug("TADDMSec.properties copied");
					s = "tar czf " + UPGRADE_BACKUP_TAR_FILE + " " + TADDM_HOME + "/dist";
					logger.debug("tar cmd: " + s);
					cmd = "sudo -u " + TADDM_USER + " " + s;
					logger.debug("cmd: " + cmd);
					rc = nativeCommand.execWait(cmd);
					if (0 == rc) {
						logger.debug("tar created!");
						return backupDir;
					} else {
						logger.error("tar failed! " + nativeCommand.getCommandOutput());
						return null;
					}
				} else {
					logger.error("TADDMSec.properties failed to copy: " + nativeCommand.getCommandOutput());
					return null;
				}
			} else {
				logger.error("Credentials failed to save! " + nativeCommand.getCommandOutput());
				return null;
			}
		} else {
			logger.error("Error creating upgrade directory. " + "\n" + nativeCommand.getCommandOutput());
			return null;
		}

	}


	/**
	 * Restore the TADDM backup files.
	 * @param backupDir
	 * @return boolean for success or failure
	 */
	private boolean restoreTADDM(File backupDir) {
        // Get password from the encrypted property in the properties file
        String taddm_password =  TaddmCredentialProperties.getInstance().getTADDMPassword();

		Object[] bindings = { AUTHCONFIG_SH , DEFAULT_USER , taddm_password, backupDir +
				CREDS_FILE, backupDir + PROPS_FILE };
		String s = NLS.bind(AUTHCONFIG_RESTORE, bindings);
		String[] cmd = { "su", "-l", "-c", s, TADDM_USER };
		NativeCommand nativeCommand = new NativeCommand();
		int rc = nativeCommand.execWait(cmd);
		if (0 == rc) {
			logger.debug("Credentials restored!");
			return true;
		} else {
			logger.error("Credentials failed to restore! " + nativeCommand.getCommandOutput());
			return false;
		}
	}


	/**
	 * Change the Migration status back to pending after db recreation
	 * @return boolean
	 */
    private boolean resetMigrationStatus() {
        final String MIGRATION_CMD = "/opt/ibm/taddm/dist/bin/migration.sh -e -bv 7.2.1";

        logger.debug("Migration command: " + MIGRATION_CMD);
        String[] cmd = { "su", "-l", "-c", MIGRATION_CMD, TADDM_USER };
        NativeCommand nativeCommand = new NativeCommand();
        int rc = nativeCommand.execWait(cmd);
        if (0 == rc) {
            logger.debug("migration.sh success!");
             return true;
        } else {
            logger.error("migration.sh failed! " + nativeCommand.getCommandOutput());
             return false;
        }
    }


	/**
	 * Checks to see that TADDM upgrade was absolutely successful.
	 * @param tud
	 * @return the upgrade status, or null if the install log could not be read
	 */
	private UpgradeStatus getInstallStatus(TADDMUpdateDetail tud){

		final String UPGRADE_DB_STATUS = "UPGRADE_DB_STATUS";
		final String UPGRADE_FILES_STATUS = "UPGRADE_FILES_STATUS";
		final String SUCCESS = "SUCCESS";
		final String FAILED = "FAILED";
		boolean upgradeSuccess = false;
		boolean upgradeDBSuccess = false;
		boolean upgradeFilesSuccess = false;
		boolean failureFound = false;


		Properties upgradeLog = new Properties();
		try{
			File f = new File(tud.getLogFilename());
			FileHelper.chmodRWX(f);
			try (FileInputStream in = new FileInputStream(tud.getLogFilename())) {
				upgradeLog.load(in);
			}
			Enumeration<Object> en = upgradeLog.keys();
			logger.debug("------ Values in upgrade.status -------", this);
			while(en.hasMoreElements()){
				String key = (String)en.nextElement();
				String value = upgradeLog.getProperty(key);
				logger.debug(key + "=" + value, this);
				// If any failure found, it's no good.
				if( value.equalsIgnoreCase(FAILED)) {
					failureFound = true;
				}
				if( key.equalsIgnoreCase(UPGRADE_DB_STATUS) ){
					if( value.equalsIgnoreCase(SUCCESS) )
						upgradeDBSuccess = true;
					else if( value.equalsIgnoreCase(FAILED) )
						upgradeDBSuccess = false;
				}
				if( key.equalsIgnoreCase(UPGRADE_FILES_STATUS) ){
					if( value.equalsIgnoreCase(SUCCESS) )
						upgradeFilesSuccess = true;
					else if( value.equalsIgnoreCase(FAILED) )
						upgradeFilesSuccess = false;
				}

			}
			logger.debug("----------------------------------------", this);
			if (upgradeDBSuccess && upgradeFilesSuccess && !failureFound) {
				upgradeSuccess = true;
			} else {
				upgradeSuccess = false;
			}
			return new UpgradeStatus(upgradeLog, upgradeSuccess, upgradeDBSuccess, upgradeFilesSuccess );
		} catch( Exception e) {
			logger.debug("Error reading install log. " + e, this);
			return null;
		}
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
		if (null == uoc.getUpdateIdExpansionDetail()) {
			// Should never get here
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
