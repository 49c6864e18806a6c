package com.ibm.servicestation.update.lwi;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The MCP update checker / installer
 */

public class UpdateMCP {

	private static final String COPYRIGHT =
		     "Example Corp Confidential\n" +
		     "Service Station Version 1 Release 1\n" +
		     "(C) Copyright Example Corp. 2011";

	static final String SLASH = System.getProperty("file.separator");

	final static Log logger = Log.getLog(UpdateMCP.class);
	
	
	String InstalledMCPversion = null;
	
	/**
	 * Save information about this update
	 */
	private String justInstalledVersion = null;
		
	// build a supercede list so we can loop through and install
	private List<UpdateDetail> fullSupersedeChain = new ArrayList<UpdateDetail>();
	
	/**
	 * private class to hold instance data for the supersedes chain
	 * 
	 */
	private class UpdateDetail {
		
		String updateId;
		String updateVersion;
		
		public UpdateDetail(String id, String version) {
			
			this.updateId = id;
			this.updateVersion = version;
			
		}
		
		public String getUpdateId() {
			return this.updateId;
		}
		
		public String getUpdateVersion() {
			return this.updateVersion;
		}

	}

	
	public MCPUpdateDetail checkForUpdate() throws Exception {

		MCPUpdateDetail mud = null;
		UpdateOrderContext uoc = new UpdateOrderContext();

		logger.debug("checkForUpdate()", this);
		
		this.InstalledMCPversion = getInstalledMCPVersion();
				
		if (InstalledMCPversion == null) {
			
			logger.warn("Unable to retrieve MCP version.");
			
			return null;
			
		}
		
		buildUOC(uoc, false);
		
		if (! orderTheUpdate(uoc)) {
			
			// if no update, then return null
			return null;
			
		}
		
		mud = verifyTheUpdate(uoc);

		// Clean up
		UpdateHelpers.closeUOC(uoc);

		return mud;

	}

	public boolean downloadAndInstallUpdate(CheckUpdateDetail cud) throws Exception {

		MCPUpdateDetail mud = null;
		UpdateOrderContext uoc = new UpdateOrderContext();

		logger.debug("downloadAndInstallUpdate()", this);
		
		this.InstalledMCPversion = getInstalledMCPVersion();
				
		if (InstalledMCPversion == null) {
			
			logger.warn("Unable to retrieve MCP version.");
			
			return false;
			
		}
		
		buildUOC(uoc, true);
		
		if (! orderTheUpdate(uoc)) {
			
			// if no update, then return false
			return false;
		}
		
		mud = verifyTheUpdate(uoc);

		if (null == mud) {

			// must have been no updates
			
			UpdateHelpers.closeUOC(uoc);
			return false;

		}
		
		String targetDownloadDirectory;
		
		// Get a list of the updates in the supersede chain
		// and install them... starting with the oldest one.
		
		buildSupersedeList(uoc);
		
		targetDownloadDirectory = new String(Config.getRootDataDirectory().getPath() + SLASH + "downloads" + SLASH);


		try {
			
			cud.setStatusMessage(Messages.update_service_download_mcp);
		
			Iterator it = fullSupersedeChain.iterator();
			
			while (it.hasNext()) {
				
				UpdateDetail ud = (UpdateDetail) it.next();
				
				if (UpdateHelpers.compareVersions(this.InstalledMCPversion, ud.getUpdateVersion()) < 0) { 
					
					// Only install valid updates

					logger.debug("Installing MCP update: " + ud.getUpdateId(), this);

					// ready to download with UpdatePackage objects.

					for (int i = 0; i < uoc.getUpdatePackages().length; i++) {
						
						UpdatePackage up = uoc.getUpdatePackage(i);
						
						if (up.getUpdateId().equalsIgnoreCase(ud.getUpdateId())) {
							
							// OK got one to install

							logger.debug("Downloading MCP file: " + up.getDownloadFilename(), this);

							File downloadDirectory = new File(targetDownloadDirectory + up.getUpdateId());

							up.setDownloadPathname(downloadDirectory);
							up.download(uoc);
														
							if (up.getDownloadFilename().getName().endsWith(".zip")) {
								
								// Unzip it

								String fullFilename = downloadDirectory + SLASH + up.getDownloadFilename().getName();

								logger.debug("Extracting: " + fullFilename, this);

								try {
									UpdateHelpers.unzip(new File(fullFilename), downloadDirectory);
									logger.debug("Successfully unzipped " + fullFilename);
								} catch (IOException e) {
									logger.warn("Exception unzipping file: " + e);
									throw new UpdateException(UpdateException.EXTRACT_MCP_FAILED, e);
								}

							}

							// get the script
							
							String scriptName = null;
							
							String[] elements = downloadDirectory.list();
							
							for (int j = 0; j < elements.length; j++) {

								if (elements[j].endsWith(".sh")) {
									
									scriptName = elements[j];
									break;									
								}
							}
							
							if (scriptName == null) {
								
								// Major problem here

								logger.error("Script file not found for update: " + up.getUpdateId());
								throw new UpdateException(UpdateException.INSTALL_MCP_FAILED);

							} else {

								// execute the file
							
								// chmod first
								String cmdString = "chmod +x " + downloadDirectory + SLASH + scriptName; 
								ExecResult result = ExecCommand.runCommand(cmdString);

								if (!result.isSuccess()) {
									
									logger.error("Change perms failed: " + up.getDownloadFilename().getName());
									logger.error("Error: " + result.getError());
									
								} else {
								
									// execute the installation 
									
									cmdString = downloadDirectory + SLASH + scriptName + " " + downloadDirectory;
									logger.debug("Run script: " + cmdString);
									result = ExecCommand.runCommand(cmdString);
								
								}
								
								if (result.isSuccess()) {
									
									logger.debug("Install script successful");

								} else {
									
									logger.error("Install script failed: " + result.getError());
									throw new UpdateException(UpdateException.INSTALL_MCP_FAILED);
									
								}
								
							}

						}
						
					}
										
				}
				
			}
			
		} catch (ECCException e) {
			
			logger.debug("Download " + mud.getUpdateId() + " failed", this);
			
			throw e;
			
		} finally {
			
			UpdateHelpers.closeUOC(uoc);
			
		}
		
		// Save for reporting / usage

		justInstalledVersion = mud.getVersion();

		cud.setStatusMessage(null);

		return true;

	}
	
	/**
	 * Return information on the just installed update
	 *
	 * @return the version recorded by the last install, or null
	 */
	public String getJustIntalledVersion() {
		
		return justInstalledVersion;
	}

	
	private void buildUOC(UpdateOrderContext uoc, boolean install) {
		
		// Create the identity of the updates to retrieve
		String updateId = "ptf/1.0.1.0-STG-SSTN-OS-7.0";

		Identity subject = new Identity();
		subject.setProduct(UpdateHelpers.PRODUCT);

		String[] updateIds = { updateId };
		uoc.setUpdateIds(updateIds);
		// Get the update description and the update payload (in case of a local broker scenario).
		uoc.setIncludeData(true);
		// Get the metadata and the update id expansion detail
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		// Get the supersedes information
		uoc.setIncludeSupersedes(true);
		// Select how much of the supersedes chain to retrieve.
		if (install) {
			// install needs the full supersede chain
			uoc.setSelectSupersedes(SelectSupersedes.allSuperseding);
		} else {
			// we only need the last one in the chain for check
			uoc.setSelectSupersedes(SelectSupersedes.lastSupersedingOnly);
		}
		
		// Set the destination product
		uoc.setSubject(subject);

		// Set the submitter to Service Station.
		Identity myIdentity = new Identity();
		myIdentity.setName("Service Station");
		uoc.setSubmitter(myIdentity);

		UpdateHelpers.setPreviewMode(uoc);

	}
	
	private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception {

		try {
			uoc.orderUpdates();

			logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);

				
		} catch (ECCException e) {

			// got an ECC error 

			logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
			UpdateHelpers.closeUOC(uoc);

			if (UpdateHelpers.productNotFound(e)) {
				
				// something is wrong. Product not found
				
				return false;

			} else if (UpdateHelpers.updateNotFound(e)) {
				
				// No updates.
				
				return false;
				
			} else {

				// Unknown exception. bail out						
				throw e;
				
			}
	
		}
		
		if (null == uoc.getUpdateIdExpansionDetail()) {
			
			// The order did not match any updates.
			logger.warn("No updates found", this);

			// Clean up.
			UpdateHelpers.closeUOC(uoc);
			return false;
		}
		
		return true;

	}
	
	private MCPUpdateDetail verifyTheUpdate(UpdateOrderContext uoc) throws Exception {

		MCPUpdateDetail mud = null;
		
		// There is only one update, so we don't need to loop
		
		UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[0];

		// There is only one piece of meta data, so we don't need to loop
		UpdateMetaData umd = (UpdateMetaData) updateDetail.getMetaData()[0];

		logger.debug("Update found: " + updateDetail.getUpdateId(), this);

		String installedVersion = getInstalledMCPVersion();
		String updateVersion = getUpdateVersion(umd);

		if (installedVersion == null) {

			logger.debug("Latest sensor update IS newer than installed update.", this);

			mud = new MCPUpdateDetail(
					updateDetail.getUpdateId(),
					umd.getReleaseDateTime(),
					umd.getDescription(),
					UpdateHelpers.getUpdateSize(uoc),
					updateVersion);


		} else if (UpdateHelpers.compareVersions(installedVersion, updateVersion) < 0) {

			logger.debug("Latest sensor update IS newer than installed update.", this);

			mud = new MCPUpdateDetail(
					updateDetail.getUpdateId(),
					umd.getReleaseDateTime(),
					umd.getDescription(),
					UpdateHelpers.getUpdateSize(uoc),
					updateVersion);
			
		} else {

			logger.debug("Latest sensor update NOT newer than installed update.", this);
			
		}

		return mud;

	}
	
	private static String getUpdateVersion(UpdateMetaData umd) {

		String version = umd.getVersion();

		if (! UpdateHelpers.getInstallMode()) {
			
			// Derive the version from the release date

			String bdt = String.valueOf(umd.getReleaseDateTime().getTimeInMillis()); 

			if (bdt != null) {

				long bdtl = Long.parseLong(bdt);
								
				// convert to the short date
				
				version = UpdateHelpers.convertMsToVersion(bdtl);
				
			} else {
				
				version = null;
				
			}
			
		}

		logger.debug("Version from update: " + version);

		return version;

	}
	
	public static String getInstalledMCPVersion() {

		String version = "1.0.0.0";
		
		logger.debug("Installed MCP version: " + version);

		return version;

		
	}

	/**
	 * This builds the supersede list. The first one in the chain is the oldest,
	 * so the chain is built by starting with the first one and following the
	 * superseding updates.
	 * 
	 * 1.0.0.0 -> 1.1.0.0 -> 1.2.0.0 -> 1.3.0.0 ...
	 * 
	 * @param uoc the ordered update context
	 */
	public void buildSupersedeList(UpdateOrderContext uoc) {
		
		logger.debug("buildSupersedeList() start");

		boolean notDone = true;
		String nextUpdate = "1.0.1.0-STG-SSTN-OS-7.0";

		do {

			// trace the update tree.

			logger.debug("next update: " + nextUpdate);

			UpdateIdExpansionDetail ued = null;

			for (int i = 0; i < uoc.getUpdateIdExpansionDetail().length; i++) {
				
				UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[i];
				
				logger.debug("exp update: " + updateDetail.getUpdateId());
				
				
				if (updateDetail.getUpdateId().equalsIgnoreCase(nextUpdate)) {
					
					// found our next from the update server
					ued = updateDetail;
					break;
				}
				
			}

			if (ued != null) {
				
				// Add our next to the supersede chain.

	
				// There is only one piece of meta data, so we don't need to loop
				UpdateMetaData umd = (UpdateMetaData) ued.getMetaData()[0];
	
				fullSupersedeChain.add(new UpdateDetail(ued.getUpdateId(), umd.getVersion()));

				if (umd.getSuperseding() != null) {

					// supersedes a newer one..
					
					nextUpdate = umd.getSuperseding()[0].getUpdateId();
					
				} else {

					// there are no newer versions that we know of.
					
					notDone = false;
					
				}
	
			} else {
				
				notDone = false;
				
			}
			
											
		} while (notDone);
		
		// Going to dump the chain

		Iterator it = fullSupersedeChain.iterator();
		
		int index = 0;
		
		while (it.hasNext()) {
			
			UpdateDetail ud = (UpdateDetail) it.next();
			
			logger.debug("Supersede Chain[" + index + "], Update=" + ud.getUpdateId() + " Version=" + ud.getUpdateVersion());
			
			index++;
			
		}	
		
		
		logger.debug("buildSupersedeList() end");

		
	}
	
}
