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
import com.ibm.servicestation.update.detail.PatchUpdateDetail;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

/**
 * Handles the checking, downloading and installing of Patch updates
 */
public class UpdatePatch {
    static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";
    static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    static final String SLASH = System.getProperty("file.separator");

    static final String INSTALL_SCRIPT_NAME = "install.sh";

    /**
     * Set at the start of each public call. Both the version check and the install script
     * arguments read it.
     */
    String installedPatchVersion = null;

    /** Patch level just installed */
    private String justInstalledVersion = null;

    public UpdatePatch() {
    }

    /**
     * Check for new updates - Patch
     *
     * <P>
     * Perform the host access task necessary to check for new patch updates.
     *
     * @return PatchUpdateDetail - UpdateDetail object containing patch update details. Returns null if no update found.
     * @exception Exception
     *                Error contacting DDPS to get update status.
     */
    public PatchUpdateDetail checkForUpdate() throws Exception {
        PatchUpdateDetail pud = null;

        UpdateOrderContext uoc = new UpdateOrderContext();
        UpdateIdExpansionDetail latestUpdate = null;

        // No transport is set, because this call only orders the update to compare versions and
        // does not download it.
        logger.debug("checkForUpdate()", this);

        // Get the installed patch level
        installedPatchVersion = UpdateHelpers.getPatchLevel();

        // Build order context
        buildUOC(uoc, null, null);

        // Order the update
        latestUpdate = orderTheUpdate(uoc);
        if (null == latestUpdate)
            return null;

        // Verify the update
        pud = verifyTheUpdate(latestUpdate, uoc);

        return pud;
    }

    /**
     * download and install Patch updates
     *
     * <P>
     * Perform the host access task necessary to download and install patch updates.
     *
     * @return true if update was successfully downloaded and installed, false if not
     * @param cud
     *            referent CheckUpdateDetail
     * @exception Exception
     *                Error downloading and installing update.
     */
    public boolean downloadAndInstallUpdate(CheckUpdateDetail cud) throws Exception {
        PatchUpdateDetail pud = null;
        boolean downloadFailed = false;

        UpdateOrderContext uoc = new UpdateOrderContext();
        UpdateOrderContext uoc2 = null;
        UpdateIdExpansionDetail latestUpdate = null;

        logger.debug("downloadAndInstallUpdate()", this);

        // Get the installed patch level
        installedPatchVersion = UpdateHelpers.getPatchLevel();

        // Build order context
        buildUOC(uoc, Transport.DDPS, null);

        // Order the update
        latestUpdate = orderTheUpdate(uoc);
        if (null == latestUpdate) {
            logger.debug("downloadAndPrepareUpdate() finished: no update found.");
            return false;
        }

        // Verify the update
        pud = verifyTheUpdate(latestUpdate, uoc);
        if (pud == null)
            return false;

        // Build download path
        File targetDownloadDirectory = new File(UpdateHelpers.getDownloadPath() + SLASH + "patch");
        uoc.setDownloadPathname(targetDownloadDirectory);

        // Download the patch update
        cud.setStatusMessage(Messages.update_service_download_patch);
        cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadPatch");

        try {
            uoc.downloadUpdates();
            logger.debug("Download " + pud.getUpdateId() + " successful 1st attempt", this);
        } catch (Exception e) {
            logger.error("Download " + pud.getUpdateId() + " failed 1st attempt:\n" + e, this);

            // Use the SSL route (HTTPS)
            uoc2 = new UpdateOrderContext();
            buildUOC(uoc2, Transport.HTTPS, latestUpdate.getUpdateId());
            uoc2.setDownloadPathname(targetDownloadDirectory);

            // Try the download again
            try {
                if (null == orderTheUpdate(uoc2)) {
                    throw new UpdateException(UpdateException.DOWNLOAD_FAILED, null);
                }
                uoc2.downloadUpdates();
                logger.debug("Download " + pud.getUpdateId() + " successful 2nd attempt", this);
            } catch (Exception e2) {
                logger.error("Download " + pud.getUpdateId() + " failed 2nd attempt:\n" + e2, this);
                downloadFailed = true;
                throw e2;
            }
        } finally {
            logger.debug("Download finally() - " + downloadFailed, this);
            // Cleanup runs here only after a failed retry. On success the files must stay in place
            // for the install step.
            if (downloadFailed)
                UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
        }

        // Install the patch update
        cud.setStatusMessage(Messages.update_service_apply_patch);
        cud.setLabelStatusMessage("labelHealthUpdateServiceApplyPatch");

        NativeCommand nativeCommand = new NativeCommand();
        try {
            // Extract the zip
            if (!UpdateHelpers.extractZips(uoc, targetDownloadDirectory.getPath(), targetDownloadDirectory.getPath()))
                throw new UpdateException(UpdateException.EXTRACT_PATCH_FAILED, null);

            // Make the install script executable
            String cmdString = "sudo -u root chmod +x " + targetDownloadDirectory.getPath() + SLASH + INSTALL_SCRIPT_NAME;
            logger.debug("Command: " + cmdString);
            int rc = nativeCommand.exec(cmdString);
            if (rc != 0) {
                logger.error("Failed: " + nativeCommand.getCommandOutput());
                throw new UpdateException(UpdateException.CHMOD_FAILED, null);
            }

            // Run the install script
            cmdString =
            "sudo -u root " + targetDownloadDirectory.getPath() + SLASH + INSTALL_SCRIPT_NAME + " "
            + targetDownloadDirectory.getPath() + " " + installedPatchVersion;
            logger.debug("Command: " + cmdString);
            rc = nativeCommand.execWait(cmdString);
            logger.debug("Return code: " + rc);
            logger.debug("Output: " + nativeCommand.getCommandOutput());
            if (rc != 0)
                throw new UpdateException(UpdateException.INSTALL_PATCH_FAILED, null);

        } catch (Exception e) {
            logger.error("Install Patch failed: " + e);
            throw e;
        } finally {
            logger.debug("Install finally()", this);
            // clean up
            UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
        }

        // Update the patch level
        long installedLevelDEC = versionToNumber(installedPatchVersion);
        long updateVersionDEC = versionToNumber(pud.getVersion());
        long newLevelDEC = installedLevelDEC | updateVersionDEC;
        String newVersion = numberToVersion(newLevelDEC);
        if (!storeVersion(newVersion))
            throw new UpdateException(UpdateException.INSTALL_PATCH_FAILED, null);

        // Remember the version just installed
        justInstalledVersion = pud.getVersion();

        // clear the label stuff
        cud.setStatusMessage(null);
        cud.setLabelStatusMessage(null);

        return true;
    }

    /**
     * @return Returns the justInstalledVersion.
     */
    public String getJustIntalledVersion() {
        return justInstalledVersion;
    }

    private void buildUOC(UpdateOrderContext uoc, Transport transport, String update) {
        String updateId;
        if (null == update) {
            // With no explicit id, the request uses the appliance version minus its last two
            // characters and asks for every superseding update. The version string must be at
            // least two characters long, or substring throws.
            updateId =
                "ptf/0.0.0.0-STG-SSTN-PATCH-"
                    + UpdateHelpers.getCurrentFullApplianceVersion().substring(0,
                        UpdateHelpers.getCurrentFullApplianceVersion().length() - 2);

            // Ask for supersede updates
            uoc.setIncludeSupersedes(true);
            uoc.setSelectSupersedes(SelectSupersedes.allSuperseding);
        } else {
            // An explicit id asks for that exact update only, without supersedes.
            updateId = "ptf/" + update;

            // Don't ask for supersede updates
            uoc.setIncludeSupersedes(false);
        }

        Identity subject = new Identity();
        subject.setProduct(UpdateHelpers.PRODUCT);

        String[] updateIds = new String[] { updateId };
        uoc.setUpdateIds(updateIds);

        uoc.setIncludeData(true);
        uoc.setIncludeMetaData(true);
        uoc.setIncludeUpdateIdExpansionDetail(true);

        uoc.setSubject(subject);

        UpdateHelpers.setSubmitter(uoc, true);
        UpdateHelpers.setPreviewKey(uoc);

        UpdateHelpers.setDownloadTransport(uoc, transport);
    }

    // Order the update
    private UpdateIdExpansionDetail orderTheUpdate(UpdateOrderContext uoc) throws Exception {

        UpdateIdExpansionDetail latestUpdate = null;

        try {
            uoc.orderUpdates();
            logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
        } catch (ECCException e) {
            logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
            // A missing update or a missing authorization is treated as no update available. Any
            // other ECCException propagates.
            if (UpdateHelpers.updateNotFound(e))
                return null;
            else
                if (UpdateHelpers.notAuthorized(e))
                    return null;
                else
                    throw e;
        }

        // Find latest update of possible many returned
        latestUpdate = UpdateHelpers.findLatestUpdate(uoc.getUpdateIdExpansionDetail());

        // Disable unwanted files from download
        if (null != latestUpdate)
            UpdateHelpers.disableUnwantedFiles(uoc, latestUpdate.getUpdateId());

        return latestUpdate;
    }

    // Verify the update
    private PatchUpdateDetail verifyTheUpdate(UpdateIdExpansionDetail ud, UpdateOrderContext uoc)
    throws Exception {

        // Stays null when the update is already installed, which callers treat as nothing to do.
        PatchUpdateDetail pud = null;

        // Get the update meta data
        UpdateMetaData umd = (UpdateMetaData) ud.getMetaData()[0];

        logger.debug("Update found: " + ud.getUpdateId(), this);

        // Get the version of the update
        String updateVersion = getUpdateVersion(umd);

        // Get the update enhancements
        List<String> enhancements = UpdateHelpers.getUpdateEnhancements(umd);

        long installedLevelDEC = versionToNumber(installedPatchVersion);
        long updateVersionDEC = versionToNumber(updateVersion);

        // Compare the update version to the installed version
        if (installedPatchVersion != null && isLevelInstalled(installedLevelDEC, updateVersionDEC)) {
            logger.debug("Patch is already installed. Installed: " + installedLevelDEC + " Update: " + updateVersionDEC,
                this);
        } else {
            logger.debug("Patch IS not installed. Installed: " + installedLevelDEC + " Update: " + updateVersionDEC,
                this);
            // Create the patch update detail
            pud =
            new PatchUpdateDetail(ud.getUpdateId(), umd.getReleaseDateTime(), umd.getDescription(), UpdateHelpers
            .getUpdateSize(uoc), updateVersion, enhancements);
        }

        return pud;
    }

    private static String getUpdateVersion(UpdateMetaData umd) {
        String ver = umd.getVersion();
        logger.debug("Version from Patch update: " + ver);
        return ver;
    }

    /**
     * Store version level to properties location
     *
     * @return true for success, false for failure
     * @param version
     *            - version level to be stored
     */
    protected static boolean storeVersion(String version) {
        Properties props = new Properties();
        IPath path = Activator.getDefault().getStateLocation();
        File propFile = new File(path + SLASH + "update_config.properties");

        logger.debug("Update props file: " + propFile);

        // Create the update_config.properties file if necessary
        if (!propFile.exists()) {
            try {
                propFile.createNewFile();
                logger.debug("Created file: " + "update_config.properties");
            } catch (IOException e) {
                logger.error("Error creating file: " + e);
                return false;
            }
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            // Load the existing properties
            in = new FileInputStream(propFile);
            props.load(in);
            in.close();

            // Change the level
            props.setProperty("com.ibm.servicestation.patchLevel", version);

            // Store the properties
            out = new FileOutputStream(propFile);
            props.store(out, null);
            out.close();

            logger.debug("Stored version: " + version);

        } catch (IOException e) {
            logger.error("Error storing version: " + e);
            return false;
        } finally {
            // These closes run again after the normal closes and also on error paths. Any close
            // failure is ignored.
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

    /*
     * Convert a Version string to a long integer. The format of input parmeter z.y.x.w is converted to a long by
     * concatenating each section of the number as 8 bits.
     */
    private static long versionToNumber(String version) {
        // A missing version counts as level 0.
        if (version == null)
            return 0;

        String[] parts = version.split("\\.");
        long v = Integer.parseInt(parts[0]);
        long r = Integer.parseInt(parts[1]);
        long m = Integer.parseInt(parts[2]);
        long f = Integer.parseInt(parts[3]);
        return (v << 24) + (r << 16) + (m << 8) + f;
    }

    /*
     * Convert a long integer to a Version string.
     */
    private static String numberToVersion(long num) {
        // Each part is masked to 8 bits, so anything above bit 31 is dropped.
        Long v = (num >> 24) & 0xFF;
        Long r = (num >> 16) & 0xFF;
        Long m = (num >> 8) & 0xFF;
        Long f = num & 0xFF;
        return v.toString() + "." + r.toString() + "." + m.toString() + "." + f.toString();
    }

    // Check for matching levels by comparing the bits that make up each level.
    private static boolean isLevelInstalled(long installedLevel, long level) {
        long result = installedLevel & level;
        boolean installed = (result == level);
        System.out.println("Installed level: " + installedLevel + " Level: " + level + " Match: " + installed);
        return installed;
    }

}
