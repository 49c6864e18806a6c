/*
 * Decides whether a newer XIV Storage Manager CLI can be installed on this appliance, and for
 * downloadAndInstallUpdate also fetches and installs it. Both public entry points run the same
 * chain: getCurrentVersion, getXCLIUpdateDetail (picks the CLI component from the component list),
 * two version checks, buildUOC, orderTheUpdate, then findPackage, which enables the payload
 * package and copies server metadata into the detail object. Only after a context has been ordered
 * may findPackage run, because it reads the context's first expansion detail. The installedVersion
 * and justInstalledVersion fields are rewritten by these calls, so one instance keeps the values
 * of its most recent run.
 */
package com.ibm.servicestation.update.lwi;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

public class UpdateXCLI {

    private static final String COPYRIGHT =
        "Example Confidential\n" +
        "Service Station Version 1 Release 1\n" +
        "(C) Copyright Example Corp. 2011";
    /**
     * Joins the parts of the download directory path, for example "/data" + "/downloads" +
     * "/XCLI".
     */
    static final String SLASH = System.getProperty("file.separator");

    static final Log logger = Log.getLog(UpdateXCLI.class);

    /**
     * Overwritten by every checkForUpdate or downloadAndInstallUpdate call, and never null after
     * one, since getCurrentVersion substitutes "0.0.0".
     */
    String installedVersion = null;
    String updateVersion = null;
    /**
     * Stays null until downloadAndInstallUpdate finishes an install that returns true; it then
     * holds the version that findPackage copied from the order metadata.
     */
    private String justInstalledVersion = null;

    /*
     * Checks ecurep and returns the PTF information..
     * Does not return the XCLIUpdateDetail if:
     * - No ptf is available.
     * - PTF or Update not found in ecurep.
     * - Installed version is the same as or newer than the PTF version.
     * - Appliance not at minimum needed version to install new XCLI.
     * This is sort of "lightweight" because it does not try the secondary http route.
     */
    public XCLIUpdateDetail checkForUpdate(SSComponentDetail sscd) throws Exception {
        XCLIUpdateDetail cud = null;
        // A new context is made per call; every exit after ordering closes it, either here or
        // inside orderTheUpdate.
        UpdateOrderContext uoc = new UpdateOrderContext();

        logger.debug("checkForUpdate()", this);

        // get the version of the installed XCLI
        installedVersion = getCurrentVersion();
        if (installedVersion == null) {
            logger.warn("Unable to retrieve XCLI version. Assume not installed.");
            return null;
        }
        logger.debug("XCLI current version: " + installedVersion, this);

        // look for the XCLI component in the SSComponentDetail
        cud = getXCLIUpdateDetail(sscd);
        if (cud == null) {
            logger.debug("XCLI update not found", this);
            return null;
        }
        logger.debug("XCLI update version: " + cud.getVersion(), this);

        // if the version of the installed XCLI is newer than or the same
        // as the version in ecurep, no need to do update, we don't do
        // downgrades
        if (UpdateHelpers.compareVersions(installedVersion, cud.getVersion()) >= 0) {
            logger.debug("Latest XCLI update is NOT newer than installed update.", this);
            return null;
        }
        logger.debug("Latest XCLI update IS newer than installed update.", this);

        // our appliance running firmware must be at a certain level or newer to
        // receive XCLI updates 
        logger.debug("Minimum appliance version needed to install this update: " +
                     cud.getMinAppVersion(), this);
        // The version comes from the running appliance firmware and is checked against the minimum
        // carried by the component entry.
        if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(),
                                          cud.getMinAppVersion()) < 0) {
            logger.debug("Appliance version NOT able to install this XCLI update.", this);
            return null;
        }

        buildUOC(uoc, cud);

        // No close is needed on this branch because orderTheUpdate closes the context itself
        // before returning false.
        if (!orderTheUpdate(uoc)) {
            return null;
        }

        // Besides finding the index, findPackage enables the matching package and overwrites the
        // version, release date, size and update id in cud with the server's values, so the
        // returned detail reflects the order rather than the component list.
        int packageIndex = findPackage(uoc, cud);
        if (-1 == packageIndex) {
            UpdateHelpers.closeUOC(uoc);
            return null;
        }

        // we're not downloading, so close uoc
        UpdateHelpers.closeUOC(uoc);

        return cud;
    }

    /*
     * Checks ecurep, then downloads and installs the PTF if:
     * - PTF is newer than the installed version.
     * - Appliance is at minimum needed version to receive PTF.
     * Returns true when the PTF was installed.
     */
    public boolean downloadAndInstallUpdate(SSComponentDetail sscd, CheckUpdateDetail cud) 
            throws Exception {
        XCLIUpdateDetail xud = null;
        boolean downloadFailed = false;

        // use primary transport, but if that fails, then use secondary
        UpdateOrderContext uoc = new UpdateOrderContext();
        // Stays null unless the first download throws; cleanup receives it either way.
        UpdateOrderContext uoc2 = null;

        logger.debug("downloadAndInstallUpdate()", this);

        installedVersion = getCurrentVersion();
        if (installedVersion == null) {
            logger.warn("Unable to retrieve XCLI version. Assume not installed.");
            return false;
        }
        logger.debug("XCLI current version: " + installedVersion, this);

        xud = getXCLIUpdateDetail(sscd);
        if (xud == null) {
            logger.debug("XCLI update not found", this);
            return false;
        }
        logger.debug("XCLI update version: " + xud.getVersion(), this);

        if (UpdateHelpers.compareVersions(installedVersion, xud.getVersion()) >= 0) {
            logger.debug("Latest XCLI update is NOT newer than installed update.", this);
            return false;
        }
        logger.debug("Latest XCLI update IS newer than installed update.", this);

        logger.debug("Minimum appliance version needed to install this update: " +
                     xud.getMinAppVersion(), this);
        if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(),
                                          xud.getMinAppVersion()) < 0) {
            logger.debug("Appliance version NOT able to install this XCLI update.", this);
            return false;
        }

        buildUOC(uoc, xud);

        if (!orderTheUpdate(uoc)) {
            return false;
        }

        int packageIndex = findPackage(uoc, xud);
        // Unlike checkForUpdate, a missing payload here is an error rather than a quiet "no
        // update".
        if (-1 == packageIndex) {
            logger.error("No XCLI package found in update", this);
            UpdateHelpers.closeUOC(uoc);
            throw new UpdateException(UpdateException.XCLI_FILE_NOT_FOUND);
        }

        // specify where to download
        String targetDownloadDirectory = new String(
                Config.getRootDataDirectory().getPath() + SLASH +
                "downloads" + SLASH + 
                "XCLI");
        // Only the package that findPackage enabled is expected to be written to this directory.
        uoc.setDownloadPathname(new File(targetDownloadDirectory));

        cud.setStatusMessage(Messages.update_service_download_xcli);
        try {
            // try to download with DDP
            uoc.downloadUpdates();
            logger.debug("Download " + xud.getUpdateId() + " successful using DDP", this);
        }
        catch(Exception e) {
            // The first failure is logged and swallowed so that a second attempt can be made over
            // HTTPS.
            logger.debug("Download " + xud.getUpdateId() + " failed using DDP" + 
                "\n" + e, this);

            // try to download with HTTPS
            uoc2 = new UpdateOrderContext();
            buildUOC(uoc2, xud);
            uoc2.setDownloadPathname(new File(targetDownloadDirectory));
            UpdateHelpers.setDownloadTransport(uoc2, Transport.HTTPS);

            try {
                uoc2.downloadUpdates();
                logger.debug("Download " + xud.getUpdateId() + " successful using HTTPS", this);
            }
            catch(Exception ee) {
                logger.debug("Download " + xud.getUpdateId() + " failed using HTTPS", this);
                // Set before rethrowing so that the finally block cleans up only when both
                // transports failed; after a successful download, cleanup waits until the install
                // step is done.
                downloadFailed = true;
                throw ee;
            }
        }
        finally {
            logger.debug("Download finally() - " + downloadFailed, this);
            if (downloadFailed) {
                UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
            }
        }

        try {
            cud.setStatusMessage(Messages.update_service_apply_xcli);
            // The path is the download directory plus the payload name, and installXCLI chooses
            // extraction or a silent installer from its suffix.
            boolean success = installXCLI(targetDownloadDirectory + SLASH +
                xud.getPayloadFilename());

            if (!success) {
                logger.error("XCLI install failed!");
                throw new UpdateException(UpdateException.XCLI_INSTALL_FAILED);
            }
            logger.debug("XCLI install successful!");
            justInstalledVersion = xud.getVersion();
        }
        catch(Exception e) {
            logger.error("Install XCLI failed: " + e);
            throw e;
        }
        finally {
            logger.debug("Install finally()", this);
            // Runs whether the install succeeded, returned false or threw, so downloaded files are
            // removed in every case.
            UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
        }

        return true;
    }

    public String getCurrentVersion() {
        // A null result becomes "0.0.0", so callers always get a non-null string to compare.
        String ver = UpdateHelpers.getCurrentXcliVersion();
        if (ver == null) {
            ver = "0.0.0";
        }
        return ver;
    }

    public String getJustIntalledVersion() {
        return justInstalledVersion;
    }

    // Side effects:
    // - Enables the download of this package.
    // - sets the values in the xud
    private int findPackage(UpdateOrderContext uoc, XCLIUpdateDetail xud) {
        // Only the first entry is read; orderTheUpdate has already returned false for a null array
        // and thrown for more than one entry.
        UpdateIdExpansionDetail updateDetail = uoc.getUpdateIdExpansionDetail()[0];

        int index = -1;

        // skip an update that is reported in error
        if (updateDetail.getError() != null) {
            logger.debug("Update in error: " + updateDetail.getError());
            return index;
        }
        // The metadata is taken from the update as a whole, before the matching package is known,
        // and supplies the version and release date.
        UpdateMetaData umd = (UpdateMetaData)updateDetail.getMetaData()[0];

        // must loop thru the pacakges to find the payload
        if (uoc.getUpdatePackages() != null && uoc.getUpdatePackages().length > 0) {
            logger.debug("xud payload name: " + xud.getPayloadFilename());
            // Packages before the match are disabled and the match is enabled; because of the
            // break, later packages are left as they were. Example: packages a, b, c with payload
            // b gives a disabled, b enabled, index 1, and c untouched.
            for (int i = 0; i < uoc.getUpdatePackages().length; i++) {
                UpdatePackage up = uoc.getUpdatePackage(i);
                logger.debug("UP[" + i + "] name: " + up.getDownloadFilename().getName());
                // Only the file's base name is compared, ignoring case, against the payload name
                // taken from the component's file list.
                if (up.getDownloadFilename().getName().equalsIgnoreCase(xud.getPayloadFilename())){
                    index = i;
                    up.setDownloadEnabled(true);

                    // extract metadata about this XCLI pkg
                    xud.setVersion(umd.getVersion());
                    xud.setReleaseDateTime(umd.getReleaseDateTime());
                    xud.setSize(uoc.getUpdatePackages()[index].getSize());

                    // extract the identifier for this PTF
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

    // give back only the XCLI component of the component list
    private XCLIUpdateDetail getXCLIUpdateDetail(SSComponentDetail sscd) {
        XCLIUpdateDetail xud = null;

        // The first component whose name matches, ignoring case, is used and the loop then stops;
        // without a match the method returns null.
        Iterator componentIterator = sscd.getComponents().iterator();
        while (componentIterator.hasNext())  {
            ComponentDetail cd = (ComponentDetail) componentIterator.next();

            if (!cd.getName().equalsIgnoreCase("XIV Storage Manager CLI")) {
                continue;
            }

            xud = new XCLIUpdateDetail();
            xud.setProduct(cd.getProductName());
            xud.setVersion(cd.getVersion());
            xud.setUpdateId(cd.getUpdateId());
            xud.setMinAppVersion(cd.getMinAppVersion());

            Iterator fileIterator = cd.getFiles().iterator();
            while (fileIterator.hasNext())  {
                FileComponentDetail fcd = (FileComponentDetail) fileIterator.next();
                // When several files carry this id the last one wins; with none, the payload name
                // stays null and later matching in findPackage cannot succeed.
                if (fcd.getId().equalsIgnoreCase("xcli_payload")) {
                    xud.setPayloadFilename(fcd.getName());
                }
            }

            logger.debug("XCLI Update Detail");
            logger.debug("- product: " + xud.getProduct());
            logger.debug("- version: " + xud.getVersion());
            logger.debug("- updateId: " + xud.getUpdateId());
            logger.debug("- minAppVersion: " + xud.getMinAppVersion());
            logger.debug("- tar file: " + xud.getPayloadFilename());
            break;
        }

        return xud;
    }

    private void buildUOC(UpdateOrderContext uoc, XCLIUpdateDetail cud) {
        // The order uses the component's update id with a "ptf/" prefix, for example "X1" becomes
        // "ptf/X1".
        String updateId = "ptf/" + cud.getUpdateId();
        Identity subject = new Identity();

        subject.setProduct(cud.getProduct());

        String[] updateIds = { updateId };
        uoc.setUpdateIds(updateIds);
        // Data, metadata and expansion detail are all requested because findPackage reads the
        // expansion detail, its metadata and the package list.
        uoc.setIncludeData(true);
        uoc.setIncludeMetaData(true);
        uoc.setIncludeUpdateIdExpansionDetail(true);
        uoc.setIncludeSupersedes(false);
        uoc.setSubject(subject);
        UpdateHelpers.setSubmitter(uoc);
    }

    /**
     * Returns true only after an order that produced exactly one expansion detail. It returns
     * false for product-not-found, update-not-found or no expansion detail, and it throws for any
     * other ECC error or for several entries. The context is closed before every false return and
     * every throw.
     */
    private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception {
        // order the update
        try {
            uoc.orderUpdates();
            logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
        }
        catch(ECCException e) {
            logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
            UpdateHelpers.closeUOC(uoc);
            // These two ECC errors mean there is simply nothing to install, so they end the check
            // quietly instead of failing it.
            if (UpdateHelpers.productNotFound(e)) {
                return false;
            }
            else if (UpdateHelpers.updateNotFound(e)) {
                return false;
            }
            else {
                throw e;
            }
        }

        if (null == uoc.getUpdateIdExpansionDetail()) {
            logger.warn("No updates found", this);
            UpdateHelpers.closeUOC(uoc);
            return false;
        }
            
        // Assume there can only be 1 update to be listed in the update group
        if (uoc.getUpdateIdExpansionDetail().length > 1) {
            logger.warn("More than 1 update found", this);
            UpdateHelpers.closeUOC(uoc);
            throw new UpdateException(UpdateException.UNEXPECTED_ERROR, null);
        }

        return true;
    }

    /**
     * A name ending in ".tar.gz" is unpacked and one ending in ".bin" is run as a silent
     * installer; any other suffix returns false without touching the system.
     */
    public static boolean installXCLI(String imageFile) {
        // extract the tar archive
        if (imageFile.endsWith(".tar.gz")) {
            return untarXIV(imageFile);
        }
        // run install script
        else if (imageFile.endsWith(".bin")) {
            return runScriptXIV(imageFile);
        }
        else {
            return false;
        }
    }

    private static boolean untarXIV(String imageFile) {
        try {
            Runtime rt = Runtime.getRuntime();
            // The existing /opt/XIVGUI tree is removed first, so the new image does not merge with
            // old files.
            Process proc = rt.exec("rm -rf /opt/XIVGUI");
            proc.waitFor();
            // Extraction runs with /opt as its working directory, so paths in the archive resolve
            // under /opt; output is discarded and only exit status 0 counts as success.
            proc = new ProcessBuilder("tar", "xf", imageFile).directory(new File("/opt"))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (proc.waitFor() != 0) {
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean runScriptXIV(String imageFile) {
        try {
            Runtime rt = Runtime.getRuntime();
            // The response file answers the installer's prompts for silent mode, accepting the
            // license and setting the install directory to /opt/XIVGUI.
            File rsp = File.createTempFile("xiv", ".rsp");
            FileWriter fw = new FileWriter(rsp);
            fw.write("LICENSE_ACCEPTED=TRUE\n");
            fw.write("CHOSEN_FEATURE_LIST=Full In\n");
            fw.write("CHOSEN_INSTALL_FEATURE_LIST=Full In\n");
            fw.write("CHOSEN_INSTALL_SET=Custom\n");
            fw.write("USER_INSTALL_DIR=/opt/XIVGUI\n");
            fw.close();
            Process proc = rt.exec("rm -rf /opt/XIVGUI");
            proc.waitFor();
            // The downloaded image is made executable before it is launched directly as a process.
            proc = rt.exec(new String[] { "chmod", "755", imageFile });
            proc.waitFor();
            proc = new ProcessBuilder(imageFile, "-i", "silent", "-f", rsp.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            int rc = proc.waitFor();
            // The response file is deleted after the installer exits, before its return code is
            // checked.
            rsp.delete();
            if (rc != 0) {
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
