package com.ibm.servicestation.update.lwi;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.util.Iterator;

public class UpdateSMCLI
{

	private static final String COPYRIGHT = "Example Corp. Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Corp. 2011";

	// Get the directory file separator
	static final String SLASH = System.getProperty("file.separator");

	// RPM commands
	static final String SMCLIENT_UNINSTALL = "rpm -e SMclient";
	static final String SMESM_UNINSTALL = "rpm -e SMesm";
	static final String SMRUNTIME_UNINSTALL = "rpm -e SMruntime";
	static final String SM_INSTALL = "rpm -i ";
	static final String SM_INSTALL_LOC = "/opt/IBM_DS";

	static final Log logger = Log.getLog(UpdateSMCLI.class);

	String installedVersion = null;
	String updateVersion = null;
	private String justInstalledVersion = null;

	/**
	 * Check SMCLI prerequisites for SMCLI update to be applicable.
	 * 
	 * @return SMCLI update detail.
	 */
	public SMCLIUpdateDetail checkForUpdate(SSComponentDetail sscd) throws Exception
	{
		SMCLIUpdateDetail cud = null;
		UpdateOrderContext uoc = new UpdateOrderContext();

		logger.debug("checkForUpdate()", this);
		
		// Current version of SMCLI
		installedVersion = getCurrentVersion();
		
		if (installedVersion == null)
		{
			logger.warn("Unable to retrieve SMCLI version. Assume not installed.");
			return null;
		}
		
		logger.debug("SMCLI current version: " + installedVersion, this);
		
		// retrieve SMCLI update detail from component and file detail
		cud = getSMCLIUpdateDetail(sscd);
		if (cud == null)
		{
			logger.debug("SMCLI update not found", this);
			
			return null;
		}
		
		logger.debug("SMCLI update version: " + cud.getVersion(), this);
				
		// Is latest SMCLI update newer than "installed"?
		if (UpdateHelpers.compareVersions(installedVersion, cud.getVersion()) >= 0)
		{
			logger.debug("Latest SMCLI update is NOT newer than installed update.", this);
			
			return null;
		}
		
		logger.debug("Latest SMCLI update IS newer than installed update.", this);
		
		// Able to install this SMCLI update (appliance version)?
		logger.debug("Minimum appliance version needed to install this update: " + cud.getMinAppVersion(), this);
		
		if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(), cud.getMinAppVersion()) < 0)
		{
			logger.debug("Appliance version NOT able to install this SMCLI update.", this);		
			
			return null;
		}
		
		// Build the update order for the product
		buildUOC(uoc, cud);
		
		// Order the update for the product
		if (!orderTheUpdate(uoc))
			return null;

		// Locate the update package for the component
		int packageIndex = findPackage(uoc, cud);
		if (-1 == packageIndex)
		{
			UpdateHelpers.closeUOC(uoc);
			return null;
		}
		
		// Release the update order context
		UpdateHelpers.closeUOC(uoc);
		
		// return SMCLI update detail
		return cud;
	}

	/**
	 * Downloads and installs the highest level SMCLI product update. It is
	 * important to note the "Install" phase does not actually include "restore"
	 * + "apply delta updates" as is the case with the appliance. SMCLI update
	 * packages will be full RPMs for SMclient, SMesm, and SMruntime.
	 * 
	 * @return true if successful, false if failed
	 */
	public boolean downloadAndInstallUpdate(SSComponentDetail sscd, CheckUpdateDetail cud) throws Exception
	{
		SMCLIUpdateDetail smud = null;
		boolean downloadFailed = false;
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateOrderContext fallbackUoc = null;
		
		logger.debug("downloadAndInstallUpdate()", this);		
		
		// Current version of SMCLI
		installedVersion = getCurrentVersion();
		
		if (installedVersion == null)
		{
			logger.warn("Unable to retrieve SMCLI version. Assume not installed.");
			
			return false;
		}
		
		logger.debug("SMCLI current version: " + installedVersion, this);
				
		// retrieve SMCLI update detail from component and file detail
		smud = getSMCLIUpdateDetail(sscd);
		if (smud == null)
		{
			logger.debug("SMCLI update not found", this);
			
			return false;
		}
		
		logger.debug("SMCLI update version: " + smud.getVersion(), this);
				
		// Is latest SMCLI update newer than "installed"?
		if (UpdateHelpers.compareVersions(installedVersion, smud.getVersion()) >= 0)
		{
			logger.debug("Latest SMCLI update is NOT newer than installed update.", this);
			
			return false;
		}
		
		logger.debug("Latest SMCLI update IS newer than installed update.", this);
		
		// Able to install this SMCLI update (appliance version)?
		logger.debug("Minimum appliance version needed to install this update: " + smud.getMinAppVersion(), this);
		
		if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(), smud.getMinAppVersion()) < 0)
		{
			logger.debug("Appliance version NOT able to install this SMCLI update.", this);		
			
			return false;
		}
		
		// Build the update order for the product
		buildUOC(uoc, smud);
		
		// Order the update for the product
		if (!orderTheUpdate(uoc))
			return false;

		// Locate the update package for the component
		int packageIndex = findPackage(uoc, smud);
		if (-1 == packageIndex)
		{
			logger.error("No SMCLI package found in update", this);
			UpdateHelpers.closeUOC(uoc);
			
			throw new UpdateException(UpdateException.SMCLI_FILE_NOT_FOUND);
		}
		
		// Target directory for SMCLI "tar" file download
		String targetDownloadDirectory = new String(Config.getRootDataDirectory().getPath() + SLASH +  "downloads" + SLASH + "SMCLI");
		uoc.setDownloadPathname(new File(targetDownloadDirectory));		
		cud.setStatusMessage(Messages.update_service_download_smcli);
		
		// Attempt DDP first, then retry over HTTPS
		try
		{			
			uoc.downloadUpdates();			
			
			logger.debug("Download " + smud.getUpdateId() + " successful using DDP", this);
		}
		catch (Exception e)
		{
			logger.debug("Download " + smud.getUpdateId() + " failed using DDP" + "\n" + e, this);
				
			// Try downloading again using the HTTPS transport
			fallbackUoc = new UpdateOrderContext();			
			buildUOC(fallbackUoc, smud);		
			fallbackUoc.setDownloadPathname(new File(targetDownloadDirectory));
			
			// Set HTTPS download transport
			UpdateHelpers.setDownloadTransport(fallbackUoc, Transport.HTTPS);
						
			try
			{
				fallbackUoc.downloadUpdates();
				
				logger.debug("Download " + smud.getUpdateId() + " successful using HTTPS", this);
			}
			catch (Exception httpsException)
			{
				logger.debug("Download " + smud.getUpdateId() + " failed using HTTPS", this);				
				downloadFailed = true;
				
				throw httpsException;
			}
		}
		finally
		{
			logger.debug("Download finally() - " + downloadFailed, this);
			if (downloadFailed)
			{
				UpdateHelpers.cleanup(uoc, fallbackUoc, targetDownloadDirectory, cud);		
			}
		}

		// Install update
		try
		{		
			cud.setStatusMessage(Messages.update_service_apply_smcli);			
			
			// -) Untar the file
			String cmdString = "tar -xzvf " + targetDownloadDirectory + SLASH + smud.getTarFilename() + " -C " + targetDownloadDirectory;
			logger.debug("Command: " + cmdString);
			ExecResult result = ExecCommand.runCommand(cmdString);
			
			if (!result.isSuccess())
			{
				logger.error("Command failed: " + result.getError());
				
				throw new UpdateException(UpdateException.UNTAR_FAILED);
			}
			
			logger.debug("Command successful!");
			
			// -) Locate the SMclient RPM
			String clientRPMfilename = targetDownloadDirectory + smud.getClientFilename();
			logger.debug("SMclient RPM: " + clientRPMfilename);
			
			File clientF = new File(clientRPMfilename);
			
			if (!clientF.exists())
			{
				logger.error("SMclient RPM does not exist!");
				
				throw new UpdateException(UpdateException.SMCLIENT_NOT_EXIST);
			}
			
			// -) Locate the SMesm RPM
			String esmRPMfilename = targetDownloadDirectory + smud.getEsmFilename();
			logger.debug("SMesm RPM: " + esmRPMfilename);
			
			File esmF = new File(esmRPMfilename);
			
			if (!esmF.exists())
			{
				logger.error("SMesm RPM does not exist!");
				
				throw new UpdateException(UpdateException.SMESM_NOT_EXIST);
			}
			
			// -) Locate the SMruntime RPM
			String runtimeRPMfilename = targetDownloadDirectory + smud.getRuntimeFilename();
			logger.debug("SMruntime RPM: " + runtimeRPMfilename);
			
			File runtimeF = new File(runtimeRPMfilename);
			
			if (!runtimeF.exists())
			{
				logger.error("SMruntime RPM does not exist!");
				
				throw new UpdateException(UpdateException.SMRPM_NOT_EXIST);
			}
			
			// -) Uninstall SMclient, SMesm, SMruntime
			
			// SMCLIENT_UNINSTALL
			cmdString = SMCLIENT_UNINSTALL;
			logger.debug("Command: " + cmdString);
			result = ExecCommand.runCommand(cmdString);
			
			if (result.isSuccess())
				logger.debug("Command successful!");
			else
				logger.error("SMclient uninstall failed: " + result.getError());
				
			// SMESM_UNINSTALL
			cmdString = SMESM_UNINSTALL;
			logger.debug("Command: " + cmdString);			
			result = ExecCommand.runCommand(cmdString);
			
			if (result.isSuccess())
				logger.debug("Command successful!");
			else
				logger.error("SMesm uninstall failed: " + result.getError());

			// SMRUNTIME_UNINSTALL
			cmdString = SMRUNTIME_UNINSTALL;
			logger.debug("Command: " + cmdString);				
			result = ExecCommand.runCommand(cmdString);
			
			if (result.isSuccess())
				logger.debug("Command successful!");
			else
				logger.error("SMruntime uninstall failed: " + result.getError());
				
			// -) Install SMruntime
			cmdString = SM_INSTALL + runtimeRPMfilename;
			logger.debug("Command: " + cmdString);
			result = ExecCommand.runCommand(cmdString);
			
			if (!result.isSuccess())
			{
				logger.error("SMruntime install failed: " + result.getError());
				
				throw new UpdateException(UpdateException.SMRUNTIME_INSTALL_FAILED);
			}
			
			logger.debug("Command successful!");
			
			// -) Install SMesm
			cmdString = SM_INSTALL + esmRPMfilename;
			logger.debug("Command: " + cmdString);
			result = ExecCommand.runCommand(cmdString);
			
			if (!result.isSuccess())
			{
				logger.error("SMesm install failed: " + result.getError());
				
				throw new UpdateException(UpdateException.SMESM_INSTALL_FAILED);
			}
			
			logger.debug("Command successful!");
			
			// -) Install SMclient
			cmdString = SM_INSTALL + clientRPMfilename;
			logger.debug("Command: " + cmdString);
			result = ExecCommand.runCommand(cmdString);

			if (!result.isSuccess())
			{				
				logger.error("SMclient install failed: " + result.getError());
				
				throw new UpdateException(UpdateException.SMCLIENT_INSTALL_FAILED);
			}
			
			logger.debug("Command successful!");
			
			// chown -R taddmusr /opt/IBM_DS
			cmdString = "chown -R taddmusr " + SM_INSTALL_LOC;
			logger.debug("Command: " + cmdString);
			result = ExecCommand.runCommand(cmdString);
			
			if (!result.isSuccess())
			{					
				logger.error("chown failed: " + result.getError());
				
				throw new UpdateException(UpdateException.CHOWN_FAILED);
			}
			
			logger.debug("Command successful!");
			
			// chgrp -R taddmusr /opt/IBM_DS
			cmdString = "chgrp -R taddmusr " + SM_INSTALL_LOC;
			logger.debug("Command: " + cmdString);
			result = ExecCommand.runCommand(cmdString);
			
			if (!result.isSuccess())
			{
				logger.error("chgrp failed: " + result.getError());
				
				throw new UpdateException(UpdateException.CHGRP_FAILED);
			}
			
			logger.debug("Command successful!");
			
			justInstalledVersion = smud.getVersion();
			
		}
		catch (Exception installException)
		{
			logger.error("Install SMCLI failed: " + installException);		
			
			throw installException;
		}
		finally
		{			
			logger.debug("Install finally()", this);
			
			UpdateHelpers.cleanup(uoc, fallbackUoc, targetDownloadDirectory, cud);
		}

		return true;
	}

	/**
	 * @return current installed version of SMCLI.
	 */
	public String getCurrentVersion()
	{
		String ver = UpdateHelpers.getCurrentSmcliVersion();

		if (ver == null)
			ver = "0.0.0";

		return ver;
	}
	
	public String getJustIntalledVersion()
	{
		return justInstalledVersion;
	}

	private int findPackage(UpdateOrderContext uoc, SMCLIUpdateDetail smud)
	{
		UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[0];
		int index = -1;

		if (updateDetail.getError() != null)
		{
			logger.debug("Update in error: " + updateDetail.getError());
			return index;
		}
		UpdateMetaData umd = (UpdateMetaData) updateDetail.getMetaData()[0];

		// Does the update contain any packages
		if (uoc.getUpdatePackages() != null && uoc.getUpdatePackages().length > 0)
		{
			// Find the package that contains the requested component
			logger.debug("smud tar name: " + smud.getTarFilename());

			for (int i = 0; i < uoc.getUpdatePackages().length; i++)
			{
				UpdatePackage up = uoc.getUpdatePackage(i);

				logger.debug("UP[" + i + "] name: " + up.getDownloadFilename().getName());

				if (up.getDownloadFilename().getName().equalsIgnoreCase(smud.getTarFilename()))
				{
					index = i;
					up.setDownloadEnabled(true);
					smud.setReleaseDateTime(umd.getReleaseDateTime());
					smud.setSize(uoc.getUpdatePackages()[index].getSize());
					smud.setUpdateId(updateDetail.getUpdateId());
					break;
				}

				up.setDownloadEnabled(false);
			}
		}

		logger.debug("packageIndex: " + index);
		return index;
	}

	/**
	 * Retrieve SMCLI update detail from service station component detail.
	 * 
	 * @param sscd
	 * @return SMCLI update detail
	 */
	private SMCLIUpdateDetail getSMCLIUpdateDetail(SSComponentDetail sscd)
	{
		SMCLIUpdateDetail smud = null;

		for (Iterator componentIterator = sscd.getComponents().iterator(); componentIterator.hasNext();)
		{
			ComponentDetail cd = (ComponentDetail)componentIterator.next();

			if (!cd.getName().equalsIgnoreCase("Storage Manager CLI"))
				continue;

			smud = new SMCLIUpdateDetail();
			smud.setProduct(cd.getProductName());
			smud.setVersion(cd.getVersion());
			smud.setUpdateId(cd.getUpdateId());
			smud.setMinAppVersion(cd.getMinAppVersion());

			// Extract file detail from component
			for (Iterator fileIterator = cd.getFiles().iterator(); fileIterator.hasNext();)
			{
				FileComponentDetail fcd = (FileComponentDetail)fileIterator.next();

				if (fcd.getId().equalsIgnoreCase("smcli_tar"))
				{
					smud.setTarFilename(fcd.getName());
				}
				else if (fcd.getId().equalsIgnoreCase("smcli_client_rpm"))
				{
					smud.setClientFilename(fcd.getName());
				}
				else if (fcd.getId().equalsIgnoreCase("smcli_esm_rpm"))
				{
					smud.setEsmFilename(fcd.getName());
				}
				else if (fcd.getId().equalsIgnoreCase("smcli_runtime_rpm"))
				{
					smud.setRuntimeFilename(fcd.getName());
				}
			}

			logger.debug("SMCLI Update Detail");
			logger.debug("- product: " + smud.getProduct());
			logger.debug("- version: " + smud.getVersion());
			logger.debug("- updateId: " + smud.getUpdateId());
			logger.debug("- minAppVersion: " + smud.getMinAppVersion());
			logger.debug("- tar file: " + smud.getTarFilename());
			logger.debug("- client file: " + smud.getClientFilename());
			logger.debug("- esm file: " + smud.getEsmFilename());
			logger.debug("- runtime file: " + smud.getRuntimeFilename());

			return smud;
		}

		return null;
	}

	/**
	 * Build the UpdateOrderContext with the update id and subject (product
	 * info).
	 * 
	 * @param uoc
	 *            UpdateOrderContext
	 * @param cud
	 *            Component Update Detail.
	 */
	private void buildUOC(UpdateOrderContext uoc, SMCLIUpdateDetail cud)
	{
		String updateId = "ptf/" + cud.getUpdateId();
		Identity subject = new Identity();
		
		subject.setProduct(cud.getProduct());
		
		String[] updateIds = { updateId };
		uoc.setUpdateIds(updateIds);
		uoc.setIncludeData(true);
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		uoc.setIncludeSupersedes(false);
		uoc.setSubject(subject);
		UpdateHelpers.setSubmitter(uoc);
	}

	/**
	 * Orders the update described by the UpdateOrderContext.
	 * 
	 * If an error is encountered while contacting update service, ECCException
	 * is thrown.
	 * 
	 * @param uoc
	 *            UpdateOrderContext
	 * @return true for success. Failure if the update for a product cannot be
	 *         located on update service.
	 * @throws Exception
	 */
	private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception
	{
		try
		{
			uoc.orderUpdates();
			logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
		}
		catch (ECCException e)
		{
			logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
			UpdateHelpers.closeUOC(uoc);

			if (UpdateHelpers.productNotFound(e))
				return false;
			else if (UpdateHelpers.updateNotFound(e))
				return false;
			else
				throw e;
		}

		if (null == uoc.getUpdateIdExpansionDetail())
		{
			logger.warn("No updates found", this);
			UpdateHelpers.closeUOC(uoc);
			return false;
		}
		else if (uoc.getUpdateIdExpansionDetail().length > 1)
		{
			logger.warn("More than 1 update found", this);
			UpdateHelpers.closeUOC(uoc);
			throw new UpdateException(UpdateException.UNEXPECTED_ERROR, null);
		}

		return true;
	}

}
