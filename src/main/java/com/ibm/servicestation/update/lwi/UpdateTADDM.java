/*
 * Decides whether a newer update exists for the product installed under TADDM_HOME, and can
 * download and apply it through an update-order service. Both public entry points read the same
 * component list and run the same checks in the same order: installed version readable, update
 * newer, version prefix matches, appliance version high enough, order accepted, matching package
 * found. checkForUpdate stops after these checks and closes the order. downloadAndInstallUpdate
 * goes on to download and unzip the package, stop the product, and run the installer up to
 * MAX_INSTALL_ATTEMPTS times. Success is judged by a marker string in the install log, and
 * installer logs are copied into TADDM_LOGS_DIR before the downloaded files are removed.
 */
package com.ibm.servicestation.update.lwi;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Iterator;

public class UpdateTADDM{

    private static final String COPYRIGHT =
        "Acme Confidential\n" +
        "Service Station Version 1 Release 1\n" +
        "(C) Copyright Acme Ltd. 2011";
    
    final static String SLASH = System.getProperty("file.separator");

    /**
     * Fixed install root; the stop command, the installer's target argument and both log
     * directories are all built from it, so changing it moves all of them together.
     */
    final static String TADDM_HOME="/opt/ibm/taddm";
    
    public static final String TADDM_LOGS_DIR = TADDM_HOME+"/dist/log";
    
    public static final String TADDM_INSTALL_LOGS_DIR=TADDM_HOME+"/installLogs";
    
    /**
     * Upper bound on installer runs in downloadAndInstallUpdate; the loop also ends early on the
     * first pass whose exit status and log check both succeed.
     */
    final static int MAX_INSTALL_ATTEMPTS = 3;

    static final Log logger = Log.getLog(UpdateTADDM.class);

    /**
     * Overwritten at the start of each public call, so it holds the version seen by the most
     * recent check on this instance.
     */
    String installedVersion = null;	//current TADDM version
    String updateVersion = null;	//TADDM update version

    /**
     * Set only at the end of a successful install and never reset, so it stays null until one
     * succeeds and then keeps that version across later failed calls.
     */
    private String justInstalledVersion = null;

    public UpdateTADDM() {
    }

    /**
     * Check for TADDM update.
     * 
     * @param sscd - SSComponentDetail
     * @return - TADDMUpdateDetail object if an update is available
     * 			 null if update is not available or not applicable.
     * @throws Exception
     */
    public TADDMUpdateDetail checkForUpdate(SSComponentDetail sscd) throws Exception {
        TADDMUpdateDetail tud = null;
        UpdateOrderContext uoc = new UpdateOrderContext();

        logger.debug("checkForUpdate()", this);
        
        // A null version is taken to mean the product is absent, and the method returns null
        // without reading the component list or contacting the update service.
        installedVersion = UpdateHelpers.getTADDMVersion();
        if (installedVersion == null) {
            logger.warn("Unable to retrieve TADDM version. Assume not installed.");
            return null;
        }
        logger.debug("TADDM current version: "+installedVersion, this);

        try{
            tud = getTADDMUpdateDetail(sscd);
            if (tud == null){
                logger.debug("TADDM update not found", this);
                return null;
            }
            logger.debug("TADDM update version: "+tud.getVersion(), this);
            // A result of zero or more rejects the update, so an equal version is not offered
            // again; only a strictly newer update gets past this point.
            if (UpdateHelpers.compareVersions(installedVersion, tud.getVersion()) >= 0){
                logger.debug("Latest TADDM update is NOT newer than installed update.", this);
                return null;
            }
            logger.debug("TADDM update IS newer than installed update.", this);

            // A null prefix skips this check. Otherwise the installed version must begin with it:
            // with prefix "7.2", installed "7.2.1" passes and "7.3.0" is rejected.
            if (tud.getAppliesToVersionPrefix() != null &&
                    ! installedVersion.startsWith(tud.getAppliesToVersionPrefix())) {
                logger.debug("TADDM update cannot be applied to current TADDM version.", this);
                return null;
            }
            logger.debug("TADDM update CAN be applied to current TADDM version.", this);

            logger.debug("Minimum appliance version needed to install this update: "+tud.getMinAppVersion(),this);
            if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(), tud.getMinAppVersion()) < 0){
                logger.debug("Appliance version NOT able to install this SMCLI update.", this);
                return null;
            }
            
            // build the update order context
            buildUOC(uoc, tud);

            // orderTheUpdate has already closed the order context on every false return, so no
            // close is needed here.
            if (!orderTheUpdate(uoc))
                return null;

            // The order is placed only to confirm that a matching package exists; nothing is
            // downloaded on this path, and the context is closed whichever way the lookup goes.
            int packageIndex=findPackage(uoc, tud);
            if (-1 == packageIndex) {
                UpdateHelpers.closeUOC(uoc);
                return null;
            }

            UpdateHelpers.closeUOC(uoc);
            
        } catch (Exception ex){
            throw ex;
        }

        return tud;
    }

    /**
     * Download and install TADDM update.
     * 
     * @param sscd
     * @param cud
     * @return true if the update was installed, false if no applicable update was found
     * @throws Exception
     * 			Download or install failed.
     */
    public boolean downloadAndInstallUpdate(SSComponentDetail sscd, CheckUpdateDetail cud) throws Exception {
        TADDMUpdateDetail tud = null;
        boolean downloadFailed = false;
        UpdateOrderContext uoc = new UpdateOrderContext();

        logger.debug("downloadAndInstallUpdate()", this);
        
        // get current TADDM version
        installedVersion = UpdateHelpers.getTADDMVersion();
        if (installedVersion == null) {
            logger.warn("Unable to retrieve TADDM version. Assume not installed.");
            return false;
        }
        logger.debug("TADDM current version: "+installedVersion, this);

        tud = getTADDMUpdateDetail(sscd);
        if (tud == null){
            logger.debug("TADDM update not found", this);
            return false;
        }
        logger.debug("TADDM update version: "+tud.getVersion(), this);
        if (UpdateHelpers.compareVersions(installedVersion, tud.getVersion()) >= 0){
            logger.debug("Latest TADDM update is NOT newer than installed update.", this);
            return false;
        }
        logger.debug("TADDM update IS newer than installed update.", this);

        if (tud.getAppliesToVersionPrefix() != null &&
                ! installedVersion.startsWith(tud.getAppliesToVersionPrefix())) {
            logger.debug("TADDM update cannot be applied to current TADDM version.", this);
            return false;
        }
        logger.debug("TADDM update CAN be applied to current TADDM version.", this);

        logger.debug("Minimum appliance version needed to install this update: "+tud.getMinAppVersion(),this);
        if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(), tud.getMinAppVersion()) < 0){
            logger.debug("Appliance version NOT able to install this TADDM update.", this);
            return false;
        }
        
        // build the update order context
        buildUOC(uoc, tud);

        // Returns false only when the product or update is unknown or nothing was found. Other
        // order failures arrive as exceptions.
        if (!orderTheUpdate(uoc))
            return false;

        int packageIndex=findPackage(uoc, tud);
        // A successful order with no package named like the zip file is treated as an error here,
        // whereas checkForUpdate simply returns null.
        if (-1 == packageIndex) {
            UpdateHelpers.closeUOC(uoc);
            throw new UpdateException(UpdateException.TADDM_FILE_NOT_FOUND);
        }

        // set download directory
        String targetDownloadDirectory = new String(Config.getRootDataDirectory().getPath()+SLASH+"downloads"+SLASH+"TADDM");
        uoc.setDownloadPathname(new File(targetDownloadDirectory));

        // attempt to download file(s)
        cud.setStatusMessage(Messages.update_service_download_taddm);
        try{
            UpdateHelpers.cleanDirectory(new File(targetDownloadDirectory));
            uoc.downloadUpdates();
            logger.debug("Download "+tud.getUpdateId()+" successful using DDP", this);

        } catch (Exception ex){
            logger.debug("Download "+tud.getUpdateId()+" failed using DDP"+'\n'+ex, this);
            // If download fails, clean up the files 
            downloadFailed = true;
            throw ex;
        } finally{
            logger.debug("Download finally() - "+downloadFailed, this);
            // If download fails, clean up the files 
            if (downloadFailed) {
                UpdateHelpers.cleanup(uoc, null, targetDownloadDirectory, cud);                
            }
        }
        
        try{
            cud.setStatusMessage(Messages.update_service_apply_taddm);

            // The zip is unpacked into the download directory itself, so the installer path and
            // the stderr log below are resolved relative to that directory.
            String zipFile = targetDownloadDirectory+SLASH+tud.getZipFilename();
            String toDir = targetDownloadDirectory;
            
            logger.debug("TADDM zip file: "+zipFile, this);
            logger.debug("Zip to directory: "+toDir, this);
            
            File zip = new File(zipFile);
            File dir = new File(toDir);
            UpdateHelpers.unzip(zip, dir);

            // No separator is added between the directory and the install command value, so that
            // value must carry its own leading separator to form a valid path.
            String command = targetDownloadDirectory+tud.getInstallCmd();
            String cmdString = "chmod +x " + command;
            logger.debug("Command: "+cmdString);
            String[] chmodCmd = { "chmod", "+x", command };
            ExecResult result = ExecCommand.runCommand(chmodCmd);
            if (!result.isSuccess()) {
                logger.error("Command failed: "+result.getError());
                throw new UpdateException(UpdateException.CHMOD_FAILED);
            }
            logger.debug("Command successful!");

            //Stop taddm first
            String[] cmd = { "su", "-c", TADDM_HOME+"/dist/bin/control stop", "taddmusr" };
            ExecResult stopResult = ExecCommand.runCommand(cmd);
            if (stopResult.isSuccess()) {
                logger.debug("Stop TADDM successful!");
            } else {
                logger.error("Stop TADDM failed! "+stopResult.getError());        			
            }
            
            cmdString = command + " " + TADDM_HOME  + " -i SILENT";
            logger.debug("Command: "+cmdString);
            String[] installCmd = { command, TADDM_HOME, "-i", "SILENT" };
            
            boolean installSuccess=false;
            // Each pass needs both a successful exit status and the success marker in the install
            // log. A pass that exits cleanly without the marker is retried like a failed command.
            for (int installPass=1; !installSuccess && installPass<=MAX_INSTALL_ATTEMPTS; installPass++){
                logger.debug("Install pass: "+installPass);

                result = ExecCommand.runCommand(installCmd);
                if (result.isSuccess()) {
                    logger.debug("Command successful. Now check TADDM log.");
                    installSuccess = getInstallStatus(tud);
                } else {
                    logger.error("Install command failed!");
                    logger.error("Error: "+result.getError());
                    logger.error("Output: "+result.getOutput());
                }
                logger.debug("Install success: "+installSuccess+" Install pass: "+installPass);
            }

            // Stderr file
            File stderr = new File(targetDownloadDirectory+"/fixpack/taddm_stderr.log");

            // Destination directory
            File destination = new File(TADDM_LOGS_DIR+"/taddm_stderr.log");
            
            UpdateHelpers.copyFile(stderr, destination);
                            
            // Log file
            File log = new File(TADDM_INSTALL_LOGS_DIR+"/taddm_"+tud.getVersion()+"_install.log");
            destination = new File(TADDM_LOGS_DIR+"/taddm_"+tud.getVersion()+"_install.log");

            UpdateHelpers.copyFile(log, destination);

            // Install message log file 
            File msgLog = new File(TADDM_INSTALL_LOGS_DIR+"/taddm_"+tud.getVersion()+"_install_msg.log");
            destination = new File(TADDM_LOGS_DIR+"/taddm_"+tud.getVersion()+"_install_msg.log");

            UpdateHelpers.copyFile(msgLog, destination);

            // The exception is thrown only after the logs are copied, so a failed install still
            // leaves its logs behind.
            if (!installSuccess)
                throw new UpdateException(UpdateException.TADDM_INSTALL_CMD_FAILED);
            
            justInstalledVersion = tud.getVersion();
        } catch (Exception ex){
            logger.error("Install TADDM failed: "+ex);
            throw ex;
        } finally{
            logger.debug("Install finally()", this);
            // Runs on success as well as failure, so the downloaded and unzipped files never
            // remain after this method returns or throws.
            UpdateHelpers.cleanup(uoc, null, targetDownloadDirectory, cud);
        }

        return true;
    }

    public String getJustIntalledVersion() {
        return justInstalledVersion;
    }
    
    /**
     * Find the appropriate package needed to install TADDM update
     * 
     * @param uoc - Update order context
     * @param tud - TADDM update details
     * @return index of package needed
     */
    private int findPackage(UpdateOrderContext uoc, TADDMUpdateDetail tud)
    {
        int index=-1;
        // Only the first expansion detail is read; orderTheUpdate rejects a null array and more
        // than one entry before this is reached.
        UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[0];

        if (updateDetail.getError() != null){
            logger.debug("Update in error: "+updateDetail.getError());
            return index;
        } 

        // check to ensure we have the appropriate metadata.  metadata needed for install
        UpdateMetaData umd = (UpdateMetaData) updateDetail.getMetaData()[0];

        if (uoc.getUpdatePackages() != null && uoc.getUpdatePackages().length>0) {
            
            logger.debug("tud zip name: "+tud.getZipFilename());
            
            // iterate through the update packages to get the details of the package
            for (int i=0; i<uoc.getUpdatePackages().length; i++) {
                UpdatePackage up = uoc.getUpdatePackage(i);
                
                logger.debug("UP["+i+"] name: "+up.getDownloadFilename().getName());
                
                // Matching compares only the file name and ignores case. If several packages share
                // that name, the first one wins.
                if (up.getDownloadFilename().getName().equalsIgnoreCase(tud.getZipFilename())) {
                    index=i;
                    up.setDownloadEnabled(true);
                    // Release time, size and update id from the service replace the values copied
                    // from the component list, so tud reflects what will actually be downloaded.
                    tud.setReleaseDateTime(umd.getReleaseDateTime());
                    tud.setSize(uoc.getUpdatePackages()[index].getSize());
                    tud.setUpdateId(updateDetail.getUpdateId());
                    break;
                }
                // disabled the download flag for the packages that are not needed
                up.setDownloadEnabled(false);
            }
        }
        
        logger.debug("packageIndex: "+index);
        return index;
    }

    /**
     * parse component detail for TADDM component
     * 
     * @param sscd
     * @return
     */
    private TADDMUpdateDetail getTADDMUpdateDetail(SSComponentDetail sscd) {
        TADDMUpdateDetail tud = null;
        // Only the first component whose name equals "TADDM", ignoring case, is used. If none
        // matches, null is returned and callers treat that as no update.
        Iterator componentIterator = sscd.getComponents().iterator();
        while (componentIterator.hasNext()) {
            ComponentDetail cd = (ComponentDetail) componentIterator.next();
            if (cd.getName().equalsIgnoreCase("TADDM")) {
                tud = new TADDMUpdateDetail();
                tud.setProduct(cd.getProductName());
                tud.setVersion(cd.getVersion());
                tud.setUpdateId(cd.getUpdateId());
                tud.setMinAppVersion(cd.getMinAppVersion());
                tud.setAppliesToVersionPrefix(cd.getAppliesToVersionPrefix());
                tud.setInstallSuccessString(cd.getInstallSuccessString());
                // parse individual file entries
                Iterator fileIterator = cd.getFiles().iterator();
                // File entries are mapped by id, ignoring case, and unknown ids are skipped. When
                // an id repeats, the last entry overwrites earlier ones.
                while (fileIterator.hasNext()) {
                    FileComponentDetail fcd = (FileComponentDetail) fileIterator.next();
                    if (fcd.getId().equalsIgnoreCase("taddm_zip")) {
                        tud.setZipFilename(fcd.getName());
                    }
                    else if (fcd.getId().equalsIgnoreCase("taddm_install_cmd")) {
                        tud.setInstallCmd(fcd.getName());
                    }
                    else if (fcd.getId().equalsIgnoreCase("taddm_install_log")){
                        tud.setLogFilename(fcd.getName());
                    }
                }

                logger.debug("TADDM Update Detail");
                logger.debug("- product: "+tud.getProduct());
                logger.debug("- version: "+tud.getVersion());
                logger.debug("- updateId: "+tud.getUpdateId());
                logger.debug("- minAppVersion: "+tud.getMinAppVersion());
                logger.debug("- appliesToVersionPrefix: "+tud.getAppliesToVersionPrefix());
                logger.debug("- installSuccessString: " +tud.getInstallSuccessString());                
                logger.debug("- zip file: "+tud.getZipFilename());    
                logger.debug("- log file: "+tud.getLogFilename());    
                logger.debug("- install cmd: "+tud.getInstallCmd());    

                break;
            }
        }
        return tud;
    }

    /**
     * fill in the UpdateOrderContext
     * 
     * @param uoc
     * @param tud
     */
    private void buildUOC(UpdateOrderContext uoc, TADDMUpdateDetail tud){
        // The service expects ids with a "ptf/" prefix: an update id of ABC123 is ordered as
        // "ptf/ABC123".
        String updateId = "ptf/"+ tud.getUpdateId();
        Identity subject = new Identity();
        subject.setProduct(tud.getProduct());

        String[] updateIds = { updateId };
        uoc.setUpdateIds(updateIds);
        // Requesting metadata and expansion detail is required because findPackage reads the
        // error, metadata and update id from the first expansion detail.
        uoc.setIncludeData(true);
        uoc.setIncludeMetaData(true);
        uoc.setIncludeUpdateIdExpansionDetail(true);
        // Superseded updates are left out, so only the one requested id is expanded.
        uoc.setIncludeSupersedes(false);
        uoc.setSubject(subject);
        UpdateHelpers.setSubmitter(uoc);
    }


    /**
     * Check if the install of TADDM was successful
     * 
     * @param tud - Update details
     * @return true/false indicating success or failure
     */
    private boolean getInstallStatus(TADDMUpdateDetail tud) {
        String line = null;
        boolean matchFound = false;
        // Reads the configured log file line by line and stops at the first line containing the
        // success string anywhere within it.
        try (RandomAccessFile in = new RandomAccessFile(tud.getLogFilename(), "r")) {

            int i = 1;

            while ((line = in.readLine()) != null) {
                int offset = line.indexOf(tud.getInstallSuccessString());
                if (offset != -1){
                	matchFound = true;
                    break;
                }
                i++;
            }
        } catch (Exception ex){
            logger.debug("Error reading install log. "+ex,this);
            //Return false
        }
        return matchFound;
    }


    /**
     * Place an order for the update, if unsuccessful return false
     * 
     * @param uoc
     * @return
     * @throws Exception
     */
    private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception{
        try{
            // Throws ECCException when the order fails; the handler below sorts those failures
            // into "nothing to install" and real errors.
            uoc.orderUpdates();
            logger.debug("Order update successful: "+uoc.getUpdateIds()[0], this);
        } catch (ECCException ex){
            logger.warn("Order update failed: "+uoc.getUpdateIds()[0], this);
            // The context is closed before either returning false or rethrowing, so callers must
            // not close it again on those paths.
            UpdateHelpers.closeUOC(uoc);
            if (UpdateHelpers.productNotFound(ex)) // Product not found
                return false;
            if (UpdateHelpers.updateNotFound(ex)) // Update not found
                return false;
            // if here, something is wrong
            throw ex;
        }
       
        // A null expansion array means no update matched and is reported as false. More than one
        // entry is treated as an unexpected error, because only one id was ordered.
        if (null == uoc.getUpdateIdExpansionDetail()) {
            logger.warn("No updates found", this);
            UpdateHelpers.closeUOC(uoc);
            return false;
        } else if (uoc.getUpdateIdExpansionDetail().length > 1) {
            logger.warn("More than 1 update found", this);
            UpdateHelpers.closeUOC(uoc);
            throw new UpdateException(UpdateException.UNEXPECTED_ERROR, null);
        }
        return true;
    }
}
