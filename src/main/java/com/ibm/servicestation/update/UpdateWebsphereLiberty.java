/*
 * Checks for, downloads and installs a WebSphere Liberty update on the appliance. Both public
 * methods read the installed version, build the update detail from the "WebSphere Liberty"
 * component, and reject it unless it is newer than the installed version, fits the applies-to
 * prefix and the appliance meets both minimum versions. They then order two update ids (base and
 * repo zips) through an UpdateOrderContext and match the returned packages by file name. The
 * install path downloads over DDPS, retries once over HTTPS, unzips both archives, backs up the
 * Liberty directory and runs the descriptor commands, restoring from the backup if a command
 * fails. The installedVersion field is overwritten by each public call, and justInstalledVersion
 * is set during install and read through getJustIntalledVersion.
 */
package com.ibm.servicestation.update;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Credentials;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.detail.CheckUpdateDetail;
import com.ibm.servicestation.update.detail.ComponentDetail;
import com.ibm.servicestation.update.detail.FileComponentDetail;
import com.ibm.servicestation.update.detail.SSComponentDetail;
import com.ibm.servicestation.update.detail.WebsphereLibertyUpdateDetail;
import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Iterator;

public class UpdateWebsphereLiberty {

  static final String COPYRIGHT =
      "IBM Confidential" +
          "\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
          "\n(C) Copyright IBM Corp. 2011, 2022";

  final static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
  final static String SLASH = System.getProperty("file.separator");
  /**
   * Target for both zips; it is deleted before each download and cleaned up again after the
   * install attempt.
   */
  final static String downloadDir = Config.getRootDataDirectory().getPath() + "/downloads/WEBSPHERE";

  String installedVersion = null;
  String updateVersion = null;
  /**
   * Stays null until an install command succeeds on this instance.
   */
  private String justInstalledVersion = null;

  /**
   * Runs the same checks as the install path but only orders the update and never downloads;
   * returns the detail on success and null on any rejected check or missing package.
   */
  public WebsphereLibertyUpdateDetail checkForUpdate(SSComponentDetail sscd) throws Exception {
    WebsphereLibertyUpdateDetail wud = null;
    UpdateOrderContext uoc = new UpdateOrderContext();

    installedVersion = UpdateHelpers.getCurrentWebsphereLibertyVersion();
    logger.debug("WebSphere Liberty current version: " + installedVersion);

    // If version cannot be determined, assume not installed...
    if (installedVersion == null) {
      logger.warn("Unable to retrieve WebSphere Liberty version. Assume not installed.");
      return null;
    }

    wud = getWebsphereLibertyUpdateDetail(sscd);

    if (wud == null) {
      logger.debug("WebSphere Liberty update not found", this);
      return null;
    }

    logger.debug("WebSphere Liberty update version: " + wud.getVersion(), this);
    // A result of zero or more means the installed version is equal or newer, so nothing is
    // offered when the update version equals the installed one.
    if (UpdateHelpers.compareVersions(installedVersion, wud.getVersion()) >= 0) {
      logger.debug("Latest WebSphere Liberty update is NOT newer than installed update.", this);
      return null;
    } else {
      logger.debug("WebSphere Liberty update IS newer than installed update.", this);
    }

    if (wud.getAppliesToVersionPrefix() != null) {
      if (!installedVersion.startsWith(wud.getAppliesToVersionPrefix())) {
        logger.debug("WebSphere Liberty update cannot be applied to current WebSphere Liberty version.", this);
        return null;
      }
    }
    logger.debug("WebSphere Liberty update CAN be applied to current WebSphere Liberty version.", this);

    logger.debug("Minimum appliance version needed to install this update: " + wud.getMinAppVersion(), this);
    logger.debug("Minimum appliance version needed to interoperate with this update: " +
        wud.getMinAppInteroperateVersion(), this);

    // The install minimum is compared against the active appliance version, while the interoperate
    // minimum below uses the current appliance version.
    if (UpdateHelpers.compareVersions(UpdateAdmin.getActiveApplianceVersion(), wud.getMinAppVersion()) < 0) {
      logger.debug("Appliance version NOT able to install this WebSphere Liberty update.", this);
      return null;
    }

    if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(),
        wud.getMinAppInteroperateVersion()) < 0) {
      logger.debug("Appliance version NOT able to function with this WEBSPHERE LIBERTY update.", this);
      return null;
    }

    //call ddps to get update info
    buildUOC(uoc, wud, null);

    // False means product or update not found, or no expansion detail; other order failures
    // propagate as exceptions.
    if (!orderTheUpdate(uoc)) {
      return null;
    }
    boolean success = findPackages(uoc, wud);
    if (!success) {
      return null;
    }

    return wud;
  }

  /**
   * Returns false for every rejected precondition, but throws once the order succeeds and the base
   * and repo packages cannot both be matched.
   */
  public boolean downloadAndInstallUpdate(SSComponentDetail sscd, CheckUpdateDetail cud) throws Exception {
    WebsphereLibertyUpdateDetail wud = null;
    boolean downloadFailed = false;
    UpdateOrderContext uoc = new UpdateOrderContext();
    UpdateOrderContext uoc2 = null;
    boolean installSuccess = false;
    boolean backedUp = false;
    // The restore step in the finally block removes hard-coded lib and dev paths under this same
    // directory.
    String libDir = "/opt/ibm/servicestation/liberty/";

    installedVersion = UpdateHelpers.getCurrentWebsphereLibertyVersion();
    logger.debug("WebSphere Liberty current version: " + installedVersion);

    // If version cannot be determined, assume not installed...
    if (installedVersion == null) {
      logger.warn("Unable to retrieve WebSphere Liberty version. Assume not installed.");
      return false;
    }

    wud = getWebsphereLibertyUpdateDetail(sscd);

    if (wud == null) {
      logger.debug("WebSphere Liberty update not found", this);
      return false;
    }

    logger.debug("WebSphere Liberty update version: " + wud.getVersion(), this);
    if (UpdateHelpers.compareVersions(installedVersion, wud.getVersion()) >= 0) {
      logger.debug("Latest WebSphere Liberty update is NOT newer than installed update.", this);
      return false;
    } else {
      logger.debug("WebSphere Liberty update IS newer than installed update.", this);
    }

    if (wud.getAppliesToVersionPrefix() != null) {
      if (!installedVersion.startsWith(wud.getAppliesToVersionPrefix())) {
        logger.debug("WebSphere Liberty update cannot be applied to current WebSphere Liberty version.", this);
        return false;
      }
    }
    logger.debug("WebSphere Liberty update CAN be applied to current WebSphere Liberty version.", this);

    logger.debug("Minimum appliance version needed to install this update: " + wud.getMinAppVersion(), this);
    logger.debug("Minimum appliance version needed to interoperate with this update: " +
        wud.getMinAppInteroperateVersion(), this);

    if (UpdateHelpers.compareVersions(UpdateAdmin.getActiveApplianceVersion(), wud.getMinAppVersion()) < 0) {
      logger.debug("Appliance version NOT able to install this WebSphere Liberty update.", this);
      return false;
    }

    if (UpdateHelpers.compareVersions(UpdateHelpers.getCurrentApplianceVersion(),
        wud.getMinAppInteroperateVersion()) < 0) {
      logger.debug("Appliance version NOT able to function with this WEBSPHERE LIBERTY update.", this);
      return false;
    }

    //call ddps to get update info
    buildUOC(uoc, wud, Transport.DDPS);
    if (!orderTheUpdate(uoc)) {
      return false;
    }
    boolean success = findPackages(uoc, wud);
    if (!success) {
      throw new UpdateException(UpdateException.WEBSPHERELIBERTY_FILE_NOT_FOUND);
    }
    File targetDownloadDirectory = new File(downloadDir);
    // Set only on the DDPS context here; the HTTPS retry context gets the same directory below.
    uoc.setDownloadPathname(targetDownloadDirectory);
    cud.setStatusMessage(Messages.update_service_download_websphereliberty);
    cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadWebsphereLiberty");

    //try with DDPS
    try {
      //clean download directory first if exists
      FileHelper.remove(targetDownloadDirectory);

      uoc.downloadUpdates();
      logger.debug("Download " + wud.getUpdateId() + " successful 1st attempt", this);

    } catch (Exception e) {

      logger.debug("Download " + wud.getUpdateId() + " failed 1st attempt\n" + e, this);

      //retry with HTTPS
      uoc2 = new UpdateOrderContext(); //new uoc for https
      buildUOC(uoc2, wud, Transport.HTTPS);
      uoc2.setDownloadPathname(targetDownloadDirectory);
      try {
        if (!orderTheUpdate(uoc2) || !findPackages(uoc2, wud)) {
          throw new UpdateException(UpdateException.DOWNLOAD_FAILED);
        }
        uoc2.downloadUpdates();
        logger.debug("Download " + wud.getUpdateId() + " successful 2nd attempt", this);

      } catch (Exception e1) {
        logger.error("Download " + wud.getUpdateId() + " failed 2nd attempt\n" + e1, this);
        // Set only when both attempts fail, so the download directory survives a successful
        // download for the install step.
        downloadFailed = true;
        throw e1;
      }

    } finally {
      logger.debug("Download finally() - " + downloadFailed, this);
      if (downloadFailed) {
        UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
      }
    }

    // Created before the try so the finally block can always delete it.
    File libTempDir = FileHelper.createTempDir();
    try {
      cud.setStatusMessage(Messages.update_service_apply_websphereliberty);
      cud.setLabelStatusMessage("labelHealthUpdateServiceApplyWebsphereLiberty");

      // With no install commands nothing is unzipped or run, installSuccess stays false and the
      // method returns false after cleanup.
      if (wud.getInstallCmd() != null) {

        File baseZip = new File(targetDownloadDirectory.getPath() + SLASH + wud.getZipFilenameBase());
        UpdateHelpers.unzip(baseZip, targetDownloadDirectory);
        logger.debug("Liberty Base unzipped", this);
        File repoZip = new File(targetDownloadDirectory.getPath() + SLASH + wud.getZipFilenameRepo());
        UpdateHelpers.unzip(repoZip, targetDownloadDirectory);
        logger.debug("Liberty Repo unzipped", this);
        // Copies the whole Liberty directory to the temp dir; backedUp gates the restore in the
        // finally block.
        installSuccess = UpdateHelpers.copyDirectory(new File(libDir), libTempDir);
        backedUp = installSuccess;
        if (!backedUp) {
          throw new UpdateException(UpdateException.WEBSPHERELIBERTY_INSTALL_CMD_FAILED);
        }

        // Commands run in descriptor order and the first failing one aborts the rest by throwing.
        for (String cmd : wud.getInstallCmd()) {  //process updatedescriptor
          // The copy test is made before the delete test; the command is split on single spaces,
          // so "copy /a /b" copies /a to /b.
          if (cmd.contains("copy")) {
            String files[] = cmd.split(" ");
            installSuccess = UpdateHelpers.copyDirectory(new File(files[1]), new File(files[2]));
            logger.debug("Copying " + files[1] + " to " + files[2] + " : " + installSuccess, this);
          } else if (cmd.contains("delete")) {
            String files[] = cmd.split(" ");
            installSuccess = FileHelper.remove(new File(files[1]));
            logger.debug("Deleting " + files[1] + " : " + installSuccess, this);
          } else {
            // Any command containing neither keyword is executed as an external command and judged
            // by its result.
            logger.debug("Exec install cmd: " + cmd, this);
            ExecResult result = ExecCommand.runCommand(cmd);
            if (result.isSuccess()) {
              installSuccess = true;
            } else {
              installSuccess = false;
              logger.error("Error: " + result.getError());
              logger.error("Output: " + result.getOutput());
              logger.error("Exit value: " + result.getExitValue());
            }
          }
          if (!installSuccess) {
            logger.error("Command failed: " + cmd);
            throw new UpdateException(UpdateException.WEBSPHERELIBERTY_INSTALL_CMD_FAILED);
          } else {
            // Records the update version once a command succeeds, so the getter reports it.
            this.justInstalledVersion = wud.getVersion();
          }
        }
      }
    } catch (Exception e2) {
      logger.error("Install Websphere Liberty failed: " + e2);
      throw e2;
    } finally {
      logger.debug("Install finally(): success  " + installSuccess);
      // Restores only when a backup exists and the install did not succeed: lib and dev are
      // removed, then the backup is copied back without the /usr/servers subtree.
      if (!installSuccess && backedUp) {
        boolean removeLib = FileHelper.remove(new File("/opt/ibm/servicestation/liberty/lib/"));
        boolean removeApi = FileHelper.remove(new File("/opt/ibm/servicestation/liberty/dev/"));
        boolean cpDir = UpdateHelpers.copyExcludeDirectory(libTempDir, new File(libDir), "/usr/servers");
        logger.debug(
            "Restore process post failed install ---" + removeLib + "  cp dir " + cpDir + " apiDir " +
                removeApi);
      }
      // Runs on success and on failure, so the downloaded zips and extracted files are removed
      // either way.
      UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
      FileHelper.remove(libTempDir);
    }

    return installSuccess;
  }

  /**
   * Returns null until an install command succeeds on this instance.
   */
  public String getJustIntalledVersion() {
    return this.justInstalledVersion;
  }

  /**
   * Relies on orderTheUpdate having checked that exactly two expansion entries exist; either entry
   * carrying an error yields false.
   */
  private boolean findPackages(UpdateOrderContext uoc, WebsphereLibertyUpdateDetail websphereud) {
    UpdateIdExpansionDetail updateDetail1 = uoc.getUpdateIdExpansionDetail()[0];
    UpdateIdExpansionDetail updateDetail2 = uoc.getUpdateIdExpansionDetail()[1];
    boolean success = false;

    if (updateDetail1.getError() != null) {
      logger.debug("Update in error: " + updateDetail1.getError());
      return false;
    } else if (updateDetail2.getError() != null) {
      logger.debug("Update in error: " + updateDetail2.getError());
      return false;
    }
    // Read before the package check, so the first expansion entry must carry at least one metadata
    // item.
    UpdateMetaData umd1 = (UpdateMetaData) updateDetail1.getMetaData()[0];
    if (uoc.getUpdatePackages() != null && uoc.getUpdatePackages().length > 0) {

      logger.debug("websphereud base zip name: " + websphereud.getZipFilenameBase());
      logger.debug("websphereud repo zip name: " + websphereud.getZipFilenameRepo());
      boolean baseZipFound = false;
      boolean repoZipFound = false;
      for (int i = 0; i < uoc.getUpdatePackages().length; i++) {
        UpdatePackage up = uoc.getUpdatePackage(i);
        logger.debug("UP[" + i + "] name: " + up.getDownloadFilename().getName());
        // Every package is disabled first so only the two matched zips are downloaded.
        up.setDownloadEnabled(false);
        // Names are matched ignoring case; the base match also copies release time, size and
        // update id into the detail, replacing the values from the component.
        if (up.getDownloadFilename().getName().equalsIgnoreCase(websphereud.getZipFilenameBase())) {
          baseZipFound = true;
          up.setDownloadEnabled(true);
          websphereud.setReleaseDateTime(umd1.getReleaseDateTime());
          websphereud.setSize(uoc.getUpdatePackages()[i].getSize());
          websphereud.setUpdateId(uoc.getUpdatePackages()[i].getUpdateId());
        } else if (up.getDownloadFilename().getName().equalsIgnoreCase(websphereud.getZipFilenameRepo())) {
          repoZipFound = true;
          up.setDownloadEnabled(true);
          websphereud.setUpdateId2(uoc.getUpdatePackages()[i].getUpdateId());
        }
        // Once both zips have been seen success stays true for the rest of the loop.
        if (baseZipFound && repoZipFound) {
          success = true;
        }
      }
    }
    logger.debug("success: " + success);
    return success;
  }

  /**
   * Takes the first component named "WebSphere Liberty" ignoring case and maps its files by id
   * into the detail; unknown ids are ignored and a repeated id keeps the last value. Returns null
   * when no such component exists.
   */
  private WebsphereLibertyUpdateDetail getWebsphereLibertyUpdateDetail(SSComponentDetail sscd) {
    WebsphereLibertyUpdateDetail websphereud = null;

    for (Iterator<ComponentDetail> componentIterator = sscd.getComponents().iterator(); componentIterator.hasNext(); ) {
      ComponentDetail cd = componentIterator.next();
      if (cd.getName().equalsIgnoreCase("WebSphere Liberty")) {
        websphereud = new WebsphereLibertyUpdateDetail();
        websphereud.setProduct(cd.getProductName());
        websphereud.setVersion(cd.getVersion());
        websphereud.setUpdateId(cd.getUpdateId());
        websphereud.setUpdateId2(cd.getUpdateId2());
        websphereud.setMinAppVersion(cd.getMinAppVersion());
        websphereud.setMinAppInteroperateVersion(cd.getMinAppInteroperateVersion());
        websphereud.setAppliesToVersionPrefix(cd.getAppliesToVersionPrefix());
        websphereud.setInstallSuccessString(cd.getInstallSuccessString());
        for (Iterator<FileComponentDetail> fileIterator = cd.getFiles().iterator(); fileIterator.hasNext(); ) {
          FileComponentDetail fcd = fileIterator.next();
          if (fcd.getId().equalsIgnoreCase("webprofile_zip")) {
            websphereud.setZipFilenameBase(fcd.getName());
          } else if (fcd.getId().equalsIgnoreCase("webrepo_zip")) {
            websphereud.setZipFilenameRepo(fcd.getName());
          } else if (fcd.getId().equalsIgnoreCase("websphere_install_cmd")) {
            websphereud.setInstallCmd(fcd.getCmdList());
          }
        }
        break;
      }
    }

    return websphereud;
  }

  private void buildUOC(UpdateOrderContext uoc, WebsphereLibertyUpdateDetail websphereud, Transport transport) {
    // Index 0 carries the base update id and index 1 the second id; findPackages reads the
    // expansion details at these two positions.
    final String updateId = "ptf/" + websphereud.getUpdateId();
    final String updateId2 = "ptf/" + websphereud.getUpdateId2();
    final Identity subject = new Identity();
    subject.setProduct(websphereud.getProduct());
    final String[] updateIds = new String[]{updateId, updateId2};

    uoc.setUpdateIds(updateIds);
    uoc.setIncludeData(true);
    uoc.setIncludeMetaData(true);
    uoc.setIncludeUpdateIdExpansionDetail(true);
    uoc.setIncludeSupersedes(false);
    uoc.setSubject(subject);

    Credentials creds = new Credentials();
    // Credentials come from the web identity with authority "ibm/webidentity".
    WebIdentity wid = new WebIdentity();
    creds.setUsername(wid.getUserId());
    creds.setPassword(wid.getPassword());
    creds.setAuthority("ibm/webidentity");

    // Set Credentials
    try {
      uoc.addCredentials(new Credentials[]{creds});
    } catch (ECCException e) {
      // A failure here is only logged, so the order proceeds without these credentials.
      logger.error("Exception adding credentials: " + e);
    }

    UpdateHelpers.setSubmitter(uoc, true);
    UpdateHelpers.setDownloadTransport(uoc, transport);
  }

  /**
   * Returns true only when ordering succeeds and exactly two expansion entries come back; product
   * or update not found and a missing expansion give false, and any other order failure or a count
   * other than two throws.
   */
  private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception {

    try {
      uoc.orderUpdates();
      logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
    } catch (ECCException e) {
      logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);

      // Check for well-known exceptions we can possibly just flush...
      if (UpdateHelpers.productNotFound(e)) {
        return false;
      } else if (UpdateHelpers.updateNotFound(e)) {
        return false;
      }

      // Unknown exception. Rethrow it...
      throw e;
    }
    if (null == uoc.getUpdateIdExpansionDetail()) {
      logger.warn("No updates found", this);
      return false;
    } else if (uoc.getUpdateIdExpansionDetail().length != 2) {
      logger.warn("Expected 2 updates. Received " + uoc.getUpdateIdExpansionDetail().length, this);
      throw new UpdateException(UpdateException.UNEXPECTED_ERROR, null);
    }

    return true;
  }
}
