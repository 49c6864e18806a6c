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
import com.ibm.servicestation.update.detail.XCLIUpdateDetail;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandles;
import java.util.Iterator;

/**
 * server side support for updating the XCLI version
 *
 */
public class UpdateXCLI
{
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
    static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    static final String SLASH = System.getProperty ("file.separator");

    String installedVersion = null;
    String updateVersion = null;
    private String justInstalledVersion = null;

    /*
     *  Checks whether a newer XCLI update can be ordered for this appliance.
     *  
     *  returns: null - no applicable XCLI update found
     *           cud  - success: XCLI update available
     */
    public XCLIUpdateDetail checkForUpdate(SSComponentDetail sscd)
            throws Exception
    {
        XCLIUpdateDetail cud = null;
        UpdateOrderContext uoc = new UpdateOrderContext();

        logger.debug("checkForUpdate()", this);

        /*
         * Get our current version
         */
        installedVersion = getCurrentVersion();
        if (null == installedVersion)
        {
            logger.warn("Unable to retrieve XCLI version. Assume not installed.");
            return null;
        }
        logger.debug("XCLI current version: " + installedVersion, this);

        /*
         *  Find "xcli" entry in the SSComponentDetail
         */
        cud = getXCLIUpdateDetail(sscd);
        if (null == cud)
        {
            /*
             * Cannot find xcli component in available updates
             */
            logger.debug("XCLI update not found", this);
            return null;
        }
        logger.debug("XCLI update version: " + cud.getVersion(), this);

        /*
         * Compare the new update version to our current install
         */
        if ( UpdateHelpers.compareVersions(installedVersion, cud.getVersion()) >= 0 )
        {
            /*
             * Update not newer than installed version
             */
            logger.debug("Latest XCLI update is NOT newer than installed update.", this);
            return null;
        }
		logger.debug("Latest XCLI update IS newer than installed update.", this);

        /*
         * Is the appliance able to apply this update?
         *   Need to compare this version to the meta data min appliance version
         */
        logger.debug("Minimum appliance version needed to install this update: " +
                             cud.getMinAppVersion(), this);

        logger.debug("Minimum appliance version needed to interoperate with this update: " +
                             cud.getMinAppInteroperateVersion(), this);

        /*
         * See if we have the minimum appliance version needed to install this update
         */
        if ( UpdateHelpers.compareVersions(UpdateAdmin.getActiveApplianceVersion(), cud.getMinAppVersion()) < 0 )
        {
            /*
             * Need higher appliance release to install this update
             */
            logger.debug("Appliance version NOT able to install this XCLI update.", this);
            return null;
        }

        /*
         * See if new XCLI is compatible with the appliance
         */
        if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(),
                                        cud.getMinAppInteroperateVersion()) < 0)
        {
            /*
             * Current appliance version not able to work with new XCLI
             */
            logger.debug("Appliance version NOT able to function with this XCLI update.", this);
            return null;
        }

        /*
         * Get the update package list from the server
         */
        buildUOC(uoc, cud, null);
        if (!orderTheUpdate(uoc))
        {
            return null;
        }

        /*
         *  Searches the update package list for the package matching what we
         *  are looking for
         */
        int packageIndex = findPackage(uoc, cud);
        if (-1 == packageIndex)
        {
        	/*
        	 * No XCLI package found in update
        	 */
            return null;
        }
        return cud;
    }
    
    /*
     *  Overall downloads and installs
     *  
     *  Order the update
     *  Download update - first over DDPS, and second attempt over HTTPS
     *  Run install script
     */
    public boolean downloadAndInstallUpdate(SSComponentDetail sscd, CheckUpdateDetail cud)
            throws Exception
    {
        XCLIUpdateDetail  xud = null;
        boolean           downloadFailed = false;
        UpdateOrderContext  uoc = new UpdateOrderContext();
        UpdateOrderContext  uoc2 = null;

        logger.debug("downloadAndInstallUpdate()", this);

        /*
         * Get our current version
         */
        installedVersion = getCurrentVersion();
        if (null == installedVersion)
        {
            logger.warn("Unable to retrieve XCLI version. Assume not installed.");
            return false;
        }
        logger.debug("XCLI current version: " + installedVersion, this);

        /*
         *  Find "xcli" entry in the SSComponentDetail
         */
        xud = getXCLIUpdateDetail(sscd);
        if (null == xud)
        {
            /*
             * Cannot find xcli component in available updates
             */
            logger.debug("XCLI update not found", this);
            return false;
        }
        logger.debug("XCLI update version: " + xud.getVersion(), this);

        /*
         * Compare the new update version to our current install
         */
        if ( UpdateHelpers.compareVersions(installedVersion, xud.getVersion()) >= 0 )
        {
            /*
             * Update not newer than installed version
             */
            logger.debug("Latest XCLI update is NOT newer than installed update.", this);
            return false;
        }
		logger.debug("Latest XCLI update IS newer than installed update.", this);

        /*
         * Is the appliance able to apply this update?
         *   Need to compare this version to the meta data min appliance version
         */
        logger.debug("Minimum appliance version needed to install this update: " +
                             xud.getMinAppVersion(), this);

        logger.debug("Minimum appliance version needed to interoperate with this update: " +
                             xud.getMinAppInteroperateVersion(), this);

        /*
         * See if we have the minimum appliance version needed to install this update
         */
        if ( UpdateHelpers.compareVersions(UpdateAdmin.getActiveApplianceVersion(), xud.getMinAppVersion()) < 0 )
        {
            /*
             * Need higher appliance release to install this update
             */
            logger.debug("Appliance version NOT able to install this XCLI update.", this);
            return false;
        }

        /*
         * See if new XCLI is compatible with the appliance
         */
        if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(),
                                          xud.getMinAppInteroperateVersion()) < 0)
        {
            /*
             * Current appliance version not able to work with new XCLI
             */
            logger.debug("Appliance version NOT able to function with this XCLI update.", this);
            return false;
        }

        /*
         * Get the update package list from the server
         */
        buildUOC(uoc, xud, Transport.DDPS);
        if (!orderTheUpdate(uoc))
        {
            return false;
        }

        int packageIndex = findPackage(uoc, xud);
        if (-1 == packageIndex)
        {
        	/*
        	 * No XCLI package found in update
        	 */
        	logger.error("No XCLI package found in update", this);
            throw new UpdateException(UpdateException.XCLI_FILE_NOT_FOUND);
        }

        File targetDownloadDirectory =
                new File(Config.getRootDataDirectory().getPath() +
                                 SLASH + "downloads" + SLASH + "XCLI");

        uoc.setDownloadPathname (targetDownloadDirectory);

        /*
         * Download the package
         */
        cud.setStatusMessage(Messages.update_service_download_xcli);
       	cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadXcli");

        /*
         * Try DDPS download first
         */
        try {
            uoc.downloadUpdates();
            logger.debug("Download " + xud.getUpdateId() + " successful 1st attempt", this);
        }
        /*
         * DDPS failed, fall back to HTTPS download
         */
        catch (Exception e) {
            logger.error("Download " + xud.getUpdateId() + " failed 1st attempt\n" + e, this);
            uoc2 = new UpdateOrderContext();
            buildUOC(uoc2, xud, Transport.HTTPS);
            uoc2.setDownloadPathname (targetDownloadDirectory);

            try {
                if (!orderTheUpdate(uoc2) || -1 == findPackage(uoc2, xud))
                {
                    throw new UpdateException(UpdateException.DOWNLOAD_FAILED);
                }
                uoc2.downloadUpdates();
                logger.debug("Download " + xud.getUpdateId() + " successful 2nd attempt", this);
            }
            catch (Exception e1) {
            	logger.error("Download " + xud.getUpdateId() + " failed 2nd attempt\n" + e1, this);
                downloadFailed = true;
                throw e1;
            }
        }
        finally {
        	logger.debug("Download finally() - " + downloadFailed, this);
        	if (downloadFailed)
        	{
                UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
        	}
        }

        /*
         * Install XCLI
         */
        try {
	        cud.setStatusMessage(Messages.update_service_apply_xcli);
	        cud.setLabelStatusMessage("labelHealthUpdateServiceApplyXcli");
            boolean success = installXCLI(targetDownloadDirectory.getPath() +
								                SLASH + xud.getPayloadFilename ());
            if (!success)
            {
            	logger.error("XCLI install failed!");
            	throw new UpdateException(UpdateException.XCLI_INSTALL_FAILED);
            }
            else
            {
            	logger.debug("XCLI install successful!");
            	justInstalledVersion = xud.getVersion();
            }
		} catch (Exception e) {
           	logger.error("Install XCLI failed: " + e);
            throw e;
		} finally {
        	logger.debug("Install finally()", this);
            UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
		}
        return true;
    }

    /**
     *	Returns the version of the currently installed XCLI,
     *	or "0.0.0" if it cannot be determined
     */
    public String getCurrentVersion()
    {
    	String ver = UpdateHelpers.getCurrentXcliVersion();
    	if (null == ver)
    	{
    		ver = "0.0.0";
    	}
        return ver;
    }
    
    /**
     *  Returns the version installed by the last successful install, or null
     */
    public String getJustIntalledVersion()
    {
    	return justInstalledVersion;
    }

    /*
     *  Searches the update package list for the package matching what we
     *  are looking for
     */
    private int findPackage(UpdateOrderContext uoc, XCLIUpdateDetail xud)
    {
        UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[0];
        int index = -1;

        if (null != updateDetail.getError())
        {
            logger.debug("Update in error: " + updateDetail.getError());
            return (index);
        }
        /*
         * Just get the first entry of the META data
         */
        UpdateMetaData umd = (UpdateMetaData) updateDetail.getMetaData()[0];
        if ((null != uoc.getUpdatePackages()) && (uoc.getUpdatePackages().length > 0))
        {
            int  i;
            logger.debug("xud payload name: " + xud.getPayloadFilename());
            for (i=0; i<uoc.getUpdatePackages().length; ++i)
            {
                UpdatePackage up=uoc.getUpdatePackage(i);
                logger.debug("UP[" + i + "] name: " + up.getDownloadFilename().getName());
                if (up.getDownloadFilename().getName()
                			.equalsIgnoreCase(xud.getPayloadFilename()))
                {
                    index = i;
                    up.setDownloadEnabled(true);
                    if (null != umd.getVersion())
                    {
                        xud.setVersion(umd.getVersion ());
                    }
                    xud.setReleaseDateTime(umd.getReleaseDateTime ());
                    xud.setSize(uoc.getUpdatePackages()[index].getSize ());
                    /*
                     * Overwrite with the one from the server.
                     */
                    xud.setUpdateId(updateDetail.getUpdateId());
                    break;
                }
                else {
                    up.setDownloadEnabled(false);
                }
            }
        }
        logger.debug("packageIndex: " + index);
        return index;
    }
    
    /*
     *  Get the XCLI update detail out of the SSComponentDetail
     */
    private XCLIUpdateDetail getXCLIUpdateDetail(SSComponentDetail sscd)
    {
        XCLIUpdateDetail xud = null;
        Iterator<ComponentDetail> components = sscd.getComponents().iterator();
        while (components.hasNext())
        {
            ComponentDetail cd = components.next();
            if (!cd.getName().equalsIgnoreCase("XIV Storage Manager CLI"))
            {
        		continue;
            }

    		xud = new XCLIUpdateDetail();

    		xud.setProduct(cd.getProductName());
    		xud.setVersion(cd.getVersion());
    		xud.setUpdateId(cd.getUpdateId());
            xud.setMinAppVersion(cd.getMinAppVersion());
            xud.setMinAppInteroperateVersion(cd.getMinAppInteroperateVersion());

    		/*
    		 *  The files we need
    		 */
    		for (FileComponentDetail fcd : cd.getFiles())
    		{
        		if (fcd.getId().equalsIgnoreCase("xcli_payload"))
        		{
        			xud.setPayloadFilename(fcd.getName());
        		}
    		}
    		logger.debug(
    				"XCLI Update Detail:\n" +
    				"    Product ...................... : " + xud.getProduct() + "\n" +
    				"    Version ...................... : " + xud.getVersion() + "\n" +
            		"    UpdateId ..................... : " + xud.getUpdateId() + "\n" +
            		"    MinAppVersion ................ : " + xud.getMinAppVersion() + "\n" +
            		"    MinAppInteroperateVersion .... : " + xud.getMinAppInteroperateVersion() + "\n" +
    				"    TarFile ...................... : " + xud.getPayloadFilename());
    		
    		/*
    		 *  Only the first matching component is used
    		 */
    		break;
        }
        return xud;
    }
    
    /*
     * Builds UpdateOrderContext for ordering
     */
    private void buildUOC (UpdateOrderContext uoc, XCLIUpdateDetail cud, Transport transport)
    {
        String updateId = "ptf/" + cud.getUpdateId ();
        Identity subject = new Identity ();
        subject.setProduct(cud.getProduct ());

    	String [] updateIds = new String [1];
    	updateIds[0] = updateId;
        uoc.setUpdateIds (updateIds);
        uoc.setIncludeData (true);
        uoc.setIncludeMetaData (true);
        uoc.setIncludeUpdateIdExpansionDetail (true);
        uoc.setIncludeSupersedes (false);
        uoc.setSubject (subject);
        UpdateHelpers.setSubmitter (uoc, false);
        UpdateHelpers.setDownloadTransport (uoc, transport);
    }
    
    /*
     * Orders an update
     */
    private boolean orderTheUpdate (UpdateOrderContext uoc) throws Exception
    {
        /*
         * Get the update package list from the server
         */
        try {
            uoc.orderUpdates ();
            logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
        } catch (ECCException e) {
            logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
            if (UpdateHelpers.productNotFound (e))
            {
                /*
                 * Product not found
                 */
                return false;
            }
            else if (UpdateHelpers.updateNotFound (e))
            {
                /*
                 * Update not found
                 */
                return false;
            }
            throw e;
        }
        if (null == uoc.getUpdateIdExpansionDetail ())
        {
            /*
             * No updates found
             */
            logger.warn("No updates found", this);
            return false;
        }
        if (uoc.getUpdateIdExpansionDetail ().length > 1)
        {
            /*
             * More than 1 update found
             */
            logger.warn("More than 1 update found", this);
            throw new UpdateException(UpdateException.UNEXPECTED_ERROR, null);
        }
        return true;
    }

    /**
     *	Installs XCLI from a .tar.gz or .bin image
     *	returns true for success and false if failed
     */
    public static boolean installXCLI(String imageFile)
    {
    	if (imageFile.endsWith (".tar.gz"))
    	{
    		return untarXIV(imageFile);
    	}
    	else if (imageFile.endsWith (".bin"))
    	{
    		return runScriptXIV(imageFile);
    	}
    	return false;
    }
    
    private static boolean untarXIV (String imageFile)
    {
        try
        {
            Runtime rt = Runtime.getRuntime ();
            Process proc;
            proc = rt.exec ("rm -rf /opt/XIVGUI");
        	if (0 != proc.waitFor ())
        	{
        		return false;
        	}
			proc = rt.exec ("tar xf " + imageFile, null,
								new File("/opt"));
        	return 0 == proc.waitFor ();
        }
        catch (Exception e)
        {
        	e.printStackTrace ();
            return false;
        }
    }

    private static boolean runScriptXIV (String imageFile)
    {
        File rsp = null;
        try
        {
        	rsp = File.createTempFile ("xiv", ".rsp");
        	FileWriter fw = new FileWriter (rsp);
        	fw.write ("LICENSE_ACCEPTED=TRUE\n");
        	fw.write ("USER_INSTALL_DIR=/opt/XIVGUI\n");
        	fw.write ("CHOSEN_FEATURE_LIST=XCLI\n");
        	fw.write ("CHOSEN_INSTALL_FEATURE_LIST=XCLI\n");
        	fw.write ("CHOSEN_INSTALL_SET=XCLI\n");
			fw.close ();

            NativeCommand nativeCommand = new NativeCommand ();
            String cmdString1 = "sudo -u root rm -rf /opt/XIVGUI";
            String cmdString2 = "sudo -u root chmod 755 " + imageFile;
            String cmdString3 = "sudo -u root " + imageFile + " -i silent -f " + rsp.getPath();

            logger.debug("Command: " + cmdString1);
            int rc = nativeCommand.execWait (cmdString1);
            if (0 != rc)
            {
                logger.error("Command failed: " + nativeCommand.getCommandOutput());
                throw new UpdateException(22);
            }
            logger.debug("Command successful!");
            logger.debug("Command: " + cmdString2);
            rc = nativeCommand.execWait (cmdString2);
            if (0 != rc)
            {
                logger.error("Command failed: " + nativeCommand.getCommandOutput());
                throw new UpdateException(UpdateException.CHMOD_FAILED);
            }
            logger.debug("Command successful!");
            logger.debug("Command: " + cmdString3);
            rc = nativeCommand.execWait (cmdString3);
            if (0 != rc)
            {
                logger.error("Command failed: " + nativeCommand.getCommandOutput());
                throw new UpdateException(22);
            }
            logger.debug("Command successful!");

            return true;
        }
        catch (Exception e)
        {
        	e.printStackTrace ();
            return false;
        }
        finally
        {
        	if (null != rsp)
        	{
        		rsp.delete ();
        	}
        }
    }
}
