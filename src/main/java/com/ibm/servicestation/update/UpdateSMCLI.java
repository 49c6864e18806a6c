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
import com.ibm.servicestation.update.detail.SMCLIUpdateDetail;
import com.ibm.servicestation.update.detail.SSComponentDetail;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Iterator;

/**
 * Provides the code to install the Storage Manager Command Line Interface updates.
 *
 */
public class UpdateSMCLI {

    static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /** System file separator */
    static final String SLASH = System.getProperty("file.separator");

    private static final String SMCLIENT_UNINSTALL = "sudo -u root rpm -e SMclient";
    private static final String SMESM_UNINSTALL = "sudo -u root rpm -e SMesm";
    private static final String SMRUNTIME_UNINSTALL = "sudo -u root rpm -e SMruntime";
    private static final String SM_INSTALL = "sudo -u root rpm -i ";
    private static final String SM_INSTALL_LOC = "/opt/IBM_DS";
    private static final String SM_DATA_DIRECTORY = "/var/opt/SM";

    String installedVersion = null;
    String updateVersion = null;
    private String justInstalledVersion = null;

    /**
     * Checks to see if a SMCLI update is available.
     *
     * @param sscd    The latest service stations component detail from IBM.
     * @return        SMCLIUpdateDetail Contains details about the update.
     * @throws 	      Exception thrown if this operation fails in an unrecoverable manner.
     */

    public SMCLIUpdateDetail checkForUpdate(SSComponentDetail sscd) throws Exception {
        SMCLIUpdateDetail cud = null;
        UpdateOrderContext uoc = new UpdateOrderContext();
        int packageIndex = 0;

        logger.debug("checkForUpdate()", this);

        // get current version
        installedVersion = getCurrentVersion();
        if (installedVersion == null) {
            logger.warn("Unable to retrieve SMCLI version. Assume not installed.");
            return null;
        } else {
            logger.debug("SMCLI current version: " + installedVersion, this);
        }

        // get update component detail
        cud = getSMCLIUpdateDetail(sscd);
        if (cud == null) {
            logger.debug("SMCLI update not found", this);
            return null;
        } else {
            logger.debug("SMCLI update version: " + cud.getVersion(), this);
        }

        // compare the two, we must only install a newer version
        if (UpdateHelpers.compareVersions(installedVersion, cud.getVersion()) >= 0) {
            logger.debug("Latest SMCLI update is NOT newer than installed update.", this);
            return null;
        } else {
            logger.debug("Latest SMCLI update IS newer than installed update.", this);

            logger.debug("Minimum appliance version needed to install this update: " + cud.getMinAppVersion(), this);
            logger.debug("Minimum appliance version needed to interoperate with this update: " + cud.getMinAppInteroperateVersion(), this);

            if (UpdateHelpers.compareVersions(UpdateAdmin.getActiveApplianceVersion(), cud.getMinAppVersion()) < 0) {
                logger.debug("Appliance version NOT able to install this SMCLI update.", this);
                return null;
            } else if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(), cud.getMinAppInteroperateVersion()) < 0) {
                logger.debug("Appliance version NOT able to function with this SMCLI update.", this);
                return null;
            }

        }

        // build the update order context
        buildUOC(uoc, cud, null);

        // order up, order down...any update(s) in there?
        if (!orderTheUpdate(uoc)) {
            return null;
        }

        // got an SMCLI update - let's see if it's in the package
        packageIndex = findPackage(uoc, cud);
        if (-1 == packageIndex) {
            return null;
        }

        return cud;
    }

    /**
     * Downloads and installs the given SMCLI update.
     *
     * @param sscd    The latest service stations component detail from IBM.
     * @param cud     The checkForUpdate detail that is filled in as the update progresses
     * @return        Indicating if the update was installed (true) or not (false).
     * @throws 	      Exception thrown if this operation fails in an unrecoverable manner.
     */

    public boolean downloadAndInstallUpdate(SSComponentDetail sscd, CheckUpdateDetail cud) throws Exception {
        SMCLIUpdateDetail smud = null;
        UpdateOrderContext uoc = new UpdateOrderContext();
        UpdateOrderContext uoc2 = null;

        int packageIndex = 0;
        boolean downloadFailed = false;

        logger.debug("downloadAndInstallUpdate()", this);

        // get current version
        installedVersion = getCurrentVersion();
        if (installedVersion == null) {
            logger.warn("Unable to retrieve SMCLI version. Assume not installed.");
            return false;
        } else {
            logger.debug("SMCLI current version: " + installedVersion, this);
        }

        // get update component detail
        smud = getSMCLIUpdateDetail(sscd);
        if (smud == null) {
            logger.debug("SMCLI update not found", this);
            return false;
        } else {
            logger.debug("SMCLI update version: " + smud.getVersion(), this);
        }

        // compare the two, we must only install a newer version
        if (UpdateHelpers.compareVersions(installedVersion, smud.getVersion()) >= 0) {
            logger.debug("Latest SMCLI update is NOT newer than installed update.", this);
            return false;
        } else {
            logger.debug("Latest SMCLI update IS newer than installed update.", this);

            logger.debug("Minimum appliance version needed to install this update: " + smud.getMinAppVersion(), this);
            logger.debug("Minimum appliance version needed to interoperate with this update: " + smud.getMinAppInteroperateVersion(), this);

            if (UpdateHelpers.compareVersions(UpdateAdmin.getActiveApplianceVersion(), smud.getMinAppVersion()) < 0) {
                logger.debug("Appliance version NOT able to install this SMCLI update.", this);
                return false;
            } else if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(), smud.getMinAppInteroperateVersion()) < 0) {
                logger.debug("Appliance version NOT able to function with this SMCLI update.", this);
                return false;
            }

        }

        // build the update order context
        buildUOC(uoc, smud, Transport.DDPS);

        // order up, order down...any update(s) in there?
        if (!orderTheUpdate(uoc)) {
            return false;
        }

        // got an SMCLI update - let's see if it's in the package
        packageIndex = findPackage(uoc, smud);
        if (-1 == packageIndex) {
            logger.error("No SMCLI package found in update", this);
            throw new UpdateException(UpdateException.SMCLI_FILE_NOT_FOUND);
        }

        File targetDownloadDirectory = new File(Config.getRootDataDirectory().getPath() + SLASH + "downloads" + SLASH + "SMCLI");
        uoc.setDownloadPathname(targetDownloadDirectory);

        cud.setStatusMessage(Messages.update_service_download_smcli);
        cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadSmcli");

        try {
            // download the update
            uoc.downloadUpdates();
            logger.debug("Download " + smud.getUpdateId() + " successful 1st attempt", this);
        } catch (Exception e) {
            logger.error("Download " + smud.getUpdateId() + " failed 1st attempt\n" + e, this);

            // retry download with https
            uoc2 = new UpdateOrderContext();

            // build the update order context
            buildUOC(uoc2, smud, Transport.HTTPS);
            uoc2.setDownloadPathname(targetDownloadDirectory);

            try {
                if (!orderTheUpdate(uoc2) || -1 == findPackage(uoc2, smud)) {
                    throw new UpdateException(UpdateException.DOWNLOAD_FAILED);
                }
                // download the update
                uoc2.downloadUpdates();
                logger.debug("Download " + smud.getUpdateId() + " successful 2nd attempt", this);
            } catch (Exception e2) {
                logger.error("Download " + smud.getUpdateId() + " failed 2nd attempt\n" + e2, this);
                // couldn't download the update...punt
                downloadFailed = true;
                throw e2;
            }


        } finally {
            logger.debug("Download finally() - " + downloadFailed, this);
            // clean up files and remove directory
            if (downloadFailed) {
                UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
            }
        }
        /**
         * unzip file
         */

        NativeCommand nativeCommand = new NativeCommand();

        try {
            cud.setStatusMessage(Messages.update_service_apply_smcli);
            cud.setLabelStatusMessage("labelHealthUpdateServiceApplySmcli");


            // build tar command
            String cmdString = "tar -xzvf " + targetDownloadDirectory + SLASH + smud.getTarFilename() + " -C " + targetDownloadDirectory;

            logger.debug("Command: " + cmdString);
            int rc = nativeCommand.exec(cmdString);
            if (rc != 0) {
                logger.error("Command failed: " + nativeCommand.getCommandOutput());
                throw new UpdateException(UpdateException.UNTAR_FAILED);
            } else {
                logger.debug("Command successful!");
            }

            // Verify each package existed
            // SMclient package

            String clientRPMfilename = new File(targetDownloadDirectory, smud.getClientFilename()).getPath();
            logger.debug("SMclient RPM: " + clientRPMfilename);

            File clientF = new File(clientRPMfilename);
            if (!clientF.exists()) {
                logger.error("SMclient RPM does not exist!");
                throw new UpdateException(UpdateException.SMCLIENT_NOT_EXIST);
            }

            // SMesm package
            String esmRPMfilename = new File(targetDownloadDirectory, smud.getEsmFilename()).getPath();
            logger.debug("SMesm RPM: " + esmRPMfilename);

            File esmF = new File(esmRPMfilename);
            if (!esmF.exists()) {
                logger.error("SMesm RPM does not exist!");
                throw new UpdateException(UpdateException.SMESM_NOT_EXIST);
            }

            // SMruntime package
            String runtimeRPMfilename = new File(targetDownloadDirectory, smud.getRuntimeFilename()).getPath();
            logger.debug("SMruntime RPM: " + runtimeRPMfilename);

            File runtimeF = new File(runtimeRPMfilename);
            if (!runtimeF.exists()) {
                logger.error("SMruntime RPM does not exist!");
                throw new UpdateException(UpdateException.SMRPM_NOT_EXIST);
            }

            /*
             * Remove first
             */
            cmdString = SMCLIENT_UNINSTALL;
            logger.debug("Command: " + cmdString);
            rc = nativeCommand.exec(cmdString);
            if (rc == 0) {
                logger.debug("Command successful!");
            } else {
                logger.error("SMclient uninstall failed: " + nativeCommand.getCommandOutput());
            }

            cmdString = SMESM_UNINSTALL;
            logger.debug("Command: " + cmdString);
            rc = nativeCommand.exec(cmdString);
            if (rc == 0) {
                logger.debug("Command successful!");
            } else {
                logger.error("SMesm uninstall failed: " + nativeCommand.getCommandOutput());
            }

            cmdString = SMRUNTIME_UNINSTALL;
            logger.debug("Command: " + cmdString);
            rc = nativeCommand.exec(cmdString);
            if (rc == 0) {
                logger.debug("Command successful!");
            } else {
                logger.error("SMruntime uninstall failed: " + nativeCommand.getCommandOutput());
            }

            /*
             * Re-install packages in correct order
             */
            // SMruntime first
            cmdString = SM_INSTALL + runtimeRPMfilename;
            logger.debug("Command: " + cmdString);
            rc = nativeCommand.exec(cmdString);
            if (rc != 0) {
                logger.error("SMruntime install failed: " + nativeCommand.getCommandOutput());
                throw new UpdateException(UpdateException.SMRUNTIME_INSTALL_FAILED);
            } else {
                logger.debug("Command successful!");
            }

            // SMesm second
            cmdString = SM_INSTALL + esmRPMfilename;
            logger.debug("Command: " + cmdString);
            rc = nativeCommand.exec(cmdString);
            if (rc != 0) {
                logger.error("SMesm install failed: " + nativeCommand.getCommandOutput());
                throw new UpdateException(UpdateException.SMESM_INSTALL_FAILED);
            } else {
                logger.debug("Command successful!");
            }

            // SMclient third
            cmdString = SM_INSTALL + clientRPMfilename;
            logger.debug("Command: " + cmdString);
            rc = nativeCommand.exec(cmdString);
            if (rc != 0) {
                logger.error("SMclient install failed: " + nativeCommand.getCommandOutput());
                throw new UpdateException(UpdateException.SMCLIENT_INSTALL_FAILED);
            } else {
                logger.debug("Command successful!");
            }

            // set permission on install location
            boolean success = FileHelper.changeOwner(SM_INSTALL_LOC, "taddmusr", "taddmusr");
            if (!success) {
                logger.error("chown failed for SMcli executables: " + nativeCommand.getCommandOutput());
                throw new UpdateException(UpdateException.CHOWN_FAILED);
            } else {
                logger.debug("chown command successful for SMcli executables!");
            }

            // set permission on data directory
            success = FileHelper.changeOwner(SM_DATA_DIRECTORY, "taddmusr", "taddmusr");
            if (!success) {
                logger.error("chown failed for SMcli data directory: " + nativeCommand.getCommandOutput());
                throw new UpdateException(UpdateException.CHGRP_FAILED);
            } else {
                logger.debug("chown command successful for SMcli data directory!");
            }

            // remove SMmonitor from init.d directory
            success = FileHelper.removeUsingRoot("/etc/init.d/SMmonitor");
            if (!success) {
                logger.error("Remove command  failed: " + nativeCommand.getCommandOutput());
                throw new UpdateException(UpdateException.SMMONITOR_DELETE_FAILED);
            } else {
                logger.debug("Remove command successful!");
            }

            justInstalledVersion = smud.getVersion();

        } catch (Exception e) {
            logger.error("Install SMCLI failed: " + e);
            throw e;
        } finally {
            logger.debug("Install finally()", this);
            // clean up files and remove directory
            UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
        }

        return true;
    }

    /**
     * Returns the current SMCLI version
     *
     * @return Version number of the current SMCLI component
     */
    public String getCurrentVersion() {
        String ver = UpdateHelpers.getCurrentSmcliVersion();

        if (ver == null) {
            ver = "0.0.0";
        }

        return ver;
    }

    /**
     * Returns the just installed SMCLI version (after update is finished)
     *
     * @return Version number of just installed SMCLI update
     */
    public String getJustIntalledVersion() {
        return this.justInstalledVersion;
    }

    /**
     * Finds the SMCLI package in the update.
     *
     * @param uoc SMCLI uoc
     * @param smud Update detail
     * @return index of the SMCLI package, or -1 if not found
     */
    private int findPackage(UpdateOrderContext uoc, SMCLIUpdateDetail smud) {
        UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[0];
        int index = -1;


        if (updateDetail.getError() != null) {
            logger.debug("Update in error: " + updateDetail.getError());
            return index;
        } else if ((uoc.getUpdatePackages() != null) && ((uoc.getUpdatePackages().length) > 0)) {
            UpdateMetaData umd = (UpdateMetaData) updateDetail.getMetaData()[ 0];

            logger.debug("smud tar name: " + smud.getTarFilename());
            // check to see if the SMCLI tar file exists in the update
            for (int i = 0; i < uoc.getUpdatePackages().length; i++) {
                UpdatePackage up = uoc.getUpdatePackage(i);
                logger.debug("UP[" + i + "] name: " + up.getDownloadFilename().getName());
                if (up.getDownloadFilename().getName().equalsIgnoreCase(smud.getTarFilename())) {
                    index = i;
                    up.setDownloadEnabled(true);
                    smud.setReleaseDateTime(umd.getReleaseDateTime());
                    smud.setSize(uoc.getUpdatePackages()[index].getSize());
                    smud.setUpdateId(updateDetail.getUpdateId());
                    break;
                }else{
                    // don't save others for one off smcli install
                    up.setDownloadEnabled(false);
                }
            }

        }

        logger.debug("packageIndex: " + index);
        return index;
    }

    /**
     * Returns the SMCLI CompentyDetail info.
     *
     * @param sscd SSComponentDetail object
     * @return the SMCLI update detail, or null if no SMCLI component is present
     */
    private SMCLIUpdateDetail getSMCLIUpdateDetail(SSComponentDetail sscd) {
        SMCLIUpdateDetail smud = null;
        Iterator<ComponentDetail> componentIterator;
        Iterator<FileComponentDetail> fileIterator;


        componentIterator = sscd.getComponents().iterator();
        while (componentIterator.hasNext()) {
            ComponentDetail cd = componentIterator.next();

            if (cd.getName().equalsIgnoreCase("Storage Manager CLI")) {
                smud = new SMCLIUpdateDetail();

                smud.setProduct(cd.getProductName());
                smud.setVersion(cd.getVersion());
                smud.setUpdateId(cd.getUpdateId());
                smud.setMinAppVersion(cd.getMinAppVersion());
                smud.setMinAppInteroperateVersion(cd.getMinAppInteroperateVersion());

                /**
                 * get the files (shipped in tar.gz file)
                 */
                fileIterator = cd.getFiles().iterator();
                while (fileIterator.hasNext()) {
                    FileComponentDetail fcd = fileIterator.next();
                    if (fcd.getId().equalsIgnoreCase("smcli_tar")) {
                        smud.setTarFilename(fcd.getName());
                    } else if (fcd.getId().equalsIgnoreCase("smcli_client_rpm")) {
                        smud.setClientFilename(fcd.getName());
                    } else if (fcd.getId().equalsIgnoreCase("smcli_esm_rpm")) {
                        smud.setEsmFilename(fcd.getName());
                    } else if (fcd.getId().equalsIgnoreCase("smcli_runtime_rpm")) {
                        smud.setRuntimeFilename(fcd.getName());
                    }
                }

                logger.debug("SMCLI Update Detail:\n"
                        + "    Product ...................... : " + smud.getProduct() + "\n"
                        + "    Version ...................... : " + smud.getVersion() + "\n"
                        + "    UpdateId ..................... : " + smud.getUpdateId() + "\n"
                        + "    MinAppVersion ................ : " + smud.getMinAppVersion() + "\n"
                        + "    MinAppInteroperateVersion .... : " + smud.getMinAppInteroperateVersion() + "\n"
                        + "    TarFile ...................... : " + smud.getTarFilename() + "\n"
                        + "    ClientFile ................... : " + smud.getClientFilename() + "\n"
                        + "    EsmFile ...................... : " + smud.getEsmFilename() + "\n"
                        + "    RuntimeFile .................. : " + smud.getRuntimeFilename());

                break;
            }
        }

        return smud;
    }

    /**
     * Builds the update order context for SMCLI.
     *
     * @param uoc the update order context to fill in
     * @param cud the SMCLI update detail
     * @param transport the download transport to use
     */
    private void buildUOC(UpdateOrderContext uoc, SMCLIUpdateDetail cud, Transport transport) {
        String updateId = "ptf/" + cud.getUpdateId();
        Identity subject = new Identity();
        subject.setProduct(cud.getProduct());

        String[] updateIds = new String[1];

        updateIds[ 0] = updateId;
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
     * Called to order up and down the update.
     *
     * @param uoc the update order context
     * @return true if exactly one update was found, false otherwise
     * @exception Exception
     */
    private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception {

        try {
            uoc.orderUpdates();
            logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
        } catch (ECCException e) {
            logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);

            // check to see if we failed get service for this system
            if (UpdateHelpers.productNotFound(e)) {
                return false;
            }

            // check to see if the update no longer exists
            if (UpdateHelpers.updateNotFound(e)) {
                return false;
            }

            // re-throw exception
            throw e;
        }

        if (null == uoc.getUpdateIdExpansionDetail()) {
            logger.warn("No updates found", this);
            return false;
        }

        if (uoc.getUpdateIdExpansionDetail().length > 1) {
            logger.warn("More than 1 update found", this);
            throw new UpdateException(UpdateException.UNEXPECTED_ERROR, null);
        }
        return true;
    }
}
