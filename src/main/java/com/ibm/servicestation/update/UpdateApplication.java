package com.ibm.servicestation.update;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.lwi.deployment.services.IFeatureServices;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.applier.Plugin;
import com.ibm.servicestation.update.applier.UpdateApplier;
import com.ibm.servicestation.update.detail.ApplicationUpdateDetail;
import com.ibm.servicestation.update.detail.CheckUpdateDetail;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.ServiceReference;

public class UpdateApplication {
	
	private static final String COPYRIGHT = "IBM Confidential\n" //$NON-NLS-1$
			+ "Service Station Version 1 Release 1\n" //$NON-NLS-1$
			+ "(C) Copyright IBM Corp. 2011"; //$NON-NLS-1$

	final static String SLASH = System.getProperty("file.separator"); //$NON-NLS-1$
	final static Log logger = Log.getLog(UpdateApplication.class);
		
	static final String PSPCredentialHandle = "SAS";
	static final int clientAuthorityErrorCountThreshold = 4;
	/**
	 * 1*60000 ms is one minute. The threshold count must be reached within this window for the
	 * credential to be deleted.
	 */
	static final int clientAuthorityErrorTimeThreshold = 1*60000;
	/**
	 * These are static, so every instance shares them. The count and firstAuthorityErrorTime
	 * together track a run of credential errors across order attempts.
	 */
	static int clientAuthorityErrorCount = 0;
	static Calendar firstAuthorityErrorTime = null;
	
	/**
	 * Set to true by verifyTheUpdate and never set back to false.
	 */
	boolean applianceFeatureIsInstalled = false;
	
	/**
	 * Stays null until an install completes.
	 */
	private String justInstalledVersion = null;

	@SuppressWarnings("null")
	public ApplicationUpdateDetail checkForUpdate() throws Exception {
		final UpdateOrderContext uoc = new UpdateOrderContext();
		logger.debug("checkForUpdate()", this);	 //$NON-NLS-1$
		// This must run before buildUOC, because buildUOC picks the update id from this flag.
		UpdateHelpers.productionInstall = UpdateHelpers.getInstallMode();
		// Removes any prelaunch script left by an earlier development install before a new check
		// starts.
		deleteInstallScript();
		buildUOC(uoc);
		if (orderTheUpdate(uoc) == false){
			return null;
		}
		// Returns null when the ordered update is not newer than the installed feature.
		ApplicationUpdateDetail aud = verifyTheUpdate(uoc);
		UpdateHelpers.closeUOC(uoc);
		return aud;
	}
	
	@SuppressWarnings("null")
	public boolean downloadAndPrepareUpdate(CheckUpdateDetail cud) throws Exception {
		logger.debug("downloadAndInstallUpdate()", this);	 //$NON-NLS-1$
		final UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateOrderContext uoc2 = null;
		boolean downloadFailed = false;

		UpdateHelpers.productionInstall = UpdateHelpers.getInstallMode();

		buildUOC(uoc);
		if (orderTheUpdate(uoc) == false){ 
			return false;
		}
		// check that the ordered update is newer than the installed one
		ApplicationUpdateDetail aud = verifyTheUpdate(uoc);
		if (aud == null) {
			UpdateHelpers.closeUOC(uoc);
			return false;
		}

		// Target dir is the root data directory plus "downloads" and the unique update ID.
		String targetDownloadDirectory = new String(Config.getRootDataDirectory().getPath() + SLASH + "downloads"
				+ SLASH + aud.getUpdateId());
		cud.setStatusMessage(Messages.update_service_download_app);
		try {
			uoc.setDownloadPathname(new File(targetDownloadDirectory));
			uoc.downloadUpdates();
			logger.debug("Download " + aud.getUpdateId() + " successful using DDP", this);	 //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			logger.error("Download " + aud.getUpdateId() + " failed using DDP. Try using HTTPS." + e, this);	 //$NON-NLS-1$ //$NON-NLS-2$
			// Fallback: a fresh context with the same update id and target directory downloads
			// over HTTPS instead.
			uoc2 = new UpdateOrderContext();
			buildUOC(uoc2);
			uoc2.setDownloadPathname(new File(targetDownloadDirectory));
			UpdateHelpers.setDownloadTransport(uoc2, Transport.HTTPS);
			try {
				if (orderTheUpdate(uoc2) == false) {
					throw new UpdateException(UpdateException.DOWNLOAD_FAILED);
				}
				uoc2.downloadUpdates();
				logger.debug("Download " + aud.getUpdateId() + " successful using HTTPS", this);	 //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e1) {
				logger.error("Download " + aud.getUpdateId() + " failed using HTTPS", this);	 //$NON-NLS-1$ //$NON-NLS-2$
				// Cleanup in the finally block runs here only when both transports have failed.
				// After a successful download the files stay for extraction below.
				downloadFailed = true;
				throw e1;
			}
		} finally {
			logger.debug("Download finally() - " + downloadFailed, this);	 //$NON-NLS-1$
			if (downloadFailed) {
				UpdateHelpers.cleanup(uoc, uoc2, new File(targetDownloadDirectory), cud);
			}
		}
		
		try {
			cud.setStatusMessage(Messages.update_service_apply_app);
			UpdateHelpers.extractZips(uoc, targetDownloadDirectory, UpdateHelpers.getAppUpdateDataDirectory().getPath());
			int rc = install(aud);
			// A nonzero install code is rethrown as UpdateException so the caller gets the code.
			if (rc != 0) {
				throw new UpdateException(rc);
			}
		} catch (Exception e) {
			logger.error("Install Application failed: " + e, this);	 //$NON-NLS-1$
			throw e;
		} finally {
			logger.debug("Install finally()", this);
			// Runs on success and on failure, removing the download directory and both contexts.
			UpdateHelpers.cleanup(uoc, uoc2, new File(targetDownloadDirectory), cud);
			if (UpdateHelpers.productionInstall) {
				UpdateHelpers.cleanUpdateImages();
			}
		}
		return true;
	}	
	
	public String getJustPreparedInstallationVersion(){
		return justInstalledVersion;
	}

	/**
	 * Keeps the newest version of each plug-in jar in the plug-ins folder, then removes the
	 * softlinks left broken.
	 */
	public static void removeOldAppPlugins() {
		Map<String, Plugin> newest = new HashMap<String, Plugin>();
		for (File f : UpdateApplier.pluginsFolder.listFiles()) {
			if (f.isFile() && f.getName().endsWith(".jar")) {
				Plugin p = new Plugin(f);
				Plugin other = newest.get(p.getName());
				if (other == null || p.compareTo(other) > 0) {
					newest.put(p.getName(), p);
					p = other;
				}
				if (p != null) {
					logger.info("Removing old plug-in " + p.getFile() + ": " + p.getFile().delete());
				}
			}
		}
		UpdateApplier.removeBrokenSoftlinks();
	}
	/**
	 * The plug-ins extracted into the update data folder are applied by the UpdateApplier at the
	 * next start. Return codes: 0 success, 20 copy of support files failed.
	 */
	private int install(ApplicationUpdateDetail aud) {

		logger.debug("install()", this); //$NON-NLS-1$
		// In non-production mode the installed version comes from the stored build time.
		if (!UpdateHelpers.productionInstall){
			UpdateHelpers.setBuildDateTime(String.valueOf(aud.getReleaseDateTime().getTimeInMillis()), "APPLIANCE_BUILD_DATETIME");
		}
		justInstalledVersion=aud.getVersion();
		return installExecutables();
	}

	@SuppressWarnings("null")
	private ApplicationUpdateDetail verifyTheUpdate(UpdateOrderContext uoc) throws Exception {
		ApplicationUpdateDetail aud = null;

		ServiceReference servref = Activator.getContext().getServiceReference(IFeatureServices.class.getName());
		IFeatureServices service = (IFeatureServices)Activator.getContext().getService(servref);
		
		// Index 0 relies on orderTheUpdate having returned true, which happens only when there is
		// exactly one expansion detail. Only the first metadata entry is read.
		UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[0];
		UpdateMetaData umd = (UpdateMetaData) updateDetail.getMetaData()[0];
		logger.debug("Update found: " + updateDetail.getUpdateId(), this); //$NON-NLS-1$
		
		// check to see if appliance is already installed
		String installedVersion = UpdateHelpers.getInstalledApplianceVersion(service);
		Activator.getContext().ungetService(servref);
		if (installedVersion != null) {
			applianceFeatureIsInstalled = true;
		}
		
		String updateVersion = getUpdateVersion(umd);
		
		// If no feature is installed, any ordered update counts as newer.
		if (installedVersion == null) {
			logger.debug("Latest application update IS newer than installed update.", this); //$NON-NLS-1$

			aud = new ApplicationUpdateDetail(updateDetail.getUpdateId(),
					 			umd.getReleaseDateTime(), 
					 			umd.getDescription(),
					 			UpdateHelpers.getUpdateSize(uoc),
					 			updateVersion,
					 			UpdateHelpers.getUpdateEnhancements(umd));
	
		} else if ((UpdateHelpers.compareVersions(installedVersion, updateVersion) < 0)) {
			logger.debug("Latest application update IS newer than installed update.", this); //$NON-NLS-1$

			aud = new ApplicationUpdateDetail(updateDetail.getUpdateId(),
					 			umd.getReleaseDateTime(), 
					 			umd.getDescription(),
					 			UpdateHelpers.getUpdateSize(uoc),
					 			updateVersion,
					 			UpdateHelpers.getUpdateEnhancements(umd));
		} else {
			logger.debug("Latest application update NOT newer than installed update.", this); //$NON-NLS-1$
		}
		return aud;
	}

	private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception {
		try {
			uoc.orderUpdates();
			// buildUOC always sets exactly one update id, so index 0 exists.
			logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);	 //$NON-NLS-1$
		} catch (ECCException e) {
			logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this); //$NON-NLS-1$
			if (UpdateHelpers.updateNotFound(e)) {
				// No updates found
				return false;
			}
			// Check for bad PSP credential error
			if (UpdateHelpers.notAuthorized(e)) {
				// Increment authority error counter
				if (1 == ++clientAuthorityErrorCount) {
					// First authority error - initialize error time
					firstAuthorityErrorTime = Calendar.getInstance();
				}
				logger.warn("Client authority error count: " + clientAuthorityErrorCount, this); //$NON-NLS-1$
				// Has error threshold count been reached?
				if (clientAuthorityErrorCount >= clientAuthorityErrorCountThreshold) {
					// Wrap credential handling in try/catch so that the original ECC error is
					// always reported in exception.
					try {
						// Determine if the error time period has been exceeded. If not, it is time to reset
						// the credential.
						Calendar now = Calendar.getInstance();
						// Worked example: first credential error at t=0 and the fourth at t=45 s
						// gives an elapsed time of 45000, which is under 60000, so the "SAS"
						// credential is deleted. If the fourth error came at t=70 s, only the
						// counter and start time would be reset.
						long elapsedMillis = now.getTimeInMillis() - firstAuthorityErrorTime.getTimeInMillis();
						logger.debug("Milliseconds since first authority error: " + elapsedMillis, this);	 //$NON-NLS-1$
						if (elapsedMillis < clientAuthorityErrorTimeThreshold) {
							// Allowable time period has not expired - delete the credential
							DefaultPlatformExtension dpe = new DefaultPlatformExtension();
							// Deletion happens only inside the time window. Once the window has
							// passed, the count still resets below but the credential is kept.
							dpe.deleteSecurely(PSPCredentialHandle);
							logger.warn("PSP credential deleted", this);	 //$NON-NLS-1$
						}
						// Reset error count so that threshold detection process can start over
						clientAuthorityErrorCount = 0;
						firstAuthorityErrorTime = null;
					} catch (Exception ex) {
						// If error handling fails in any way, throw the original error
						throw e;
					}
				}
			}
			// Throw the order error
			throw e;
		}
		if (null == uoc.getUpdateIdExpansionDetail()) {
			// If the UpdateIdExpansionDetail array is null, there are no updates
			logger.debug("No updates found", this); //$NON-NLS-1$
			// close out the update context
			UpdateHelpers.closeUOC(uoc);
			return false;
		}
		// should only have 1 update
		else if (uoc.getUpdateIdExpansionDetail().length > 1) {
			logger.warn("More than 1 update found", this); //$NON-NLS-1$
			UpdateHelpers.closeUOC(uoc);
			// The context is closed before throwing, so the caller must not close it again.
			throw new UpdateException(UpdateException.UNEXPECTED_ERROR, null);
		}
		else {
			// Exactly one update was found. The context stays open because the caller reads its
			// detail and closes it.
			return true;
		}
	}

	/**
	 * Build an initial UOC including subject, update ids, include flags, and
	 * any common filters If the production install flag has not yet been set
	 * when this method is called it is assumed false, e.g. not a production
	 * install.
	 * 
	 * @param uoc
	 *            target
	 */
	private static void buildUOC(UpdateOrderContext uoc) {

		String updateId;

		// The flag must be set before this is called, because it picks the update id.
		if (UpdateHelpers.productionInstall) {
			updateId = "ptf/1.0.5.0-STG-SSTN-APP";
		} else {
			updateId = "ptf/1.0.0.0-STG-SSAPP-DEVBUILD"; 
		}

	    // Desired subject
		Identity subject = new Identity();
		subject.setProduct(UpdateHelpers.PRODUCT);

		String[] updateIds = { updateId };
		uoc.setUpdateIds(updateIds);
		uoc.setIncludeData(true);
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		uoc.setIncludeSupersedes(true);

		// Asks for only the last superseding update, so a single result is expected.
		uoc.setSelectSupersedes(SelectSupersedes.lastSupersedingOnly);

		uoc.setSubject(subject);
		
		// Add submitter information
		UpdateHelpers.setSubmitter(uoc, true);

		UpdateHelpers.setPreviewKey(uoc);
	}
	
	private static int installExecutables() {
		logger.debug("installExecutables()"); //$NON-NLS-1$
		
		File sourcedir = new File(UpdateHelpers.getAppUpdateDataDirectory(), "support");
		// The target is a fixed absolute path, independent of the install location.
		File targetdir = new File("/opt/ibm/servicestation/support");
	
		// A missing support directory only logs a warning and still returns 0.
		if (sourcedir.exists()) {
			logger.debug("Copying " + sourcedir.getAbsolutePath() + " to " + targetdir.getAbsolutePath());
			if (!UpdateHelpers.copyDirectory(sourcedir, targetdir)) {
				logger.error("Copy /support failed"); //$NON-NLS-1$
				return UpdateException.COPY_EXECUTABLES_FAILED;
			}
			logger.debug("Copy /support successful"); //$NON-NLS-1$
		} else {
			logger.warn("Executable directory not found: " + sourcedir); //$NON-NLS-1$
		}

		return 0;
	}
	

	private String getUpdateVersion(UpdateMetaData umd) {
		String version = umd.getVersion();;
		// In development mode the version comes from the release time in milliseconds via
		// convertMsToVersion. It is then compared like a production version.
		if (!UpdateHelpers.productionInstall) {
			// if not production mode the version is derived from the build date time in ms
			String bdt = String.valueOf(umd.getReleaseDateTime().getTimeInMillis());
			if (bdt != null) {
				// convert bdt from ms to the dev version format
				long bdtl = (Long.parseLong(bdt));
				version = UpdateHelpers.convertMsToVersion(bdtl);
			} else {
				version = null;
			}
		}
		logger.debug("Version from update: " + version); //$NON-NLS-1$
		return version;
	}

	private void deleteInstallScript()
	{
		String path = Platform.getInstallLocation().getURL().getFile();
		// The script lives three levels above the install location, under
		// conf/exescripts/prelaunch_always.
		File prelaunchPath = new File(path, ".."+SLASH+".."+SLASH+".."+SLASH+"conf" + SLASH + "exescripts" + SLASH + "prelaunch_always");
		File scriptFilePath = null;
		
		try{
		if(Platform.getOS().equals("win32"))
			{
				scriptFilePath =  new File(prelaunchPath.getCanonicalPath(), "installSSCode.bat");	
			}
			else
			{
				scriptFilePath = new File(prelaunchPath.getCanonicalPath(), "installSSCode.sh");
			}
		// The delete result is not checked, and a missing file raises no error.
		scriptFilePath.delete();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
