package com.ibm.servicestation.update;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.detail.CheckUpdateDetail;
import com.ibm.servicestation.update.detail.SensorUpdateDetail;
import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

/**
 * Contains all logic to download and install ServiceStation Sensor updates.
 */
public class UpdateSensors {
    
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String SENSORS_UPDATE_DATA_DIR_PATH = "/opt/ibm/servicestation/workspace/update.sensors";

    private static final String SENSOR_INSTALL_DIR_PATH = "/opt/ibm/taddm" 
                                                        + File.separator
                                                        + "dist/osgi/plugins";


    private static final String TSA_EXTENDED_ATTRIBUTES_FILE = "tsa_extended_attributes.xml";

    private static final String TSA_CUSTOM_PROFILE_FILE = "tsa_custom_profile.xml";

    private static final String SENSOR_PROP_FILE = "serviceStationSensor.properties";

    private static final String SENSOR_PLUGIN_PREFIX = "com.ibm.servicestation.taddm.sensors";
    
    /**
     * Matches files and directories alike by a case-sensitive name prefix. Used against both the
     * extraction folder and the install folder.
     */
    private class SensorNameFilter
    implements FilenameFilter {
        
        private String prefix_ = null;
        
        public SensorNameFilter(String prefix) {
            prefix_ = prefix;
        }
        
        @Override
        public boolean accept(File directory, String filename) {
            return filename.startsWith(prefix_);
        }
    }
    
    String TADDMversion = null;
    private String justInstalledVersion = null;

    /**
     * Returns null when TADDM is not installed, no update is found, ordering is not authorized, or
     * the update is not newer than what is installed. No transport is set because this path orders
     * metadata only.
     */
    public SensorUpdateDetail checkForUpdate()
    throws Exception {

        SensorUpdateDetail sud = null;
        UpdateOrderContext uoc = new UpdateOrderContext();
        UpdateIdExpansionDetail latestUpdate = null;
        
        logger.debug("checkForUpdate()", this);
        
        // Set the necessary attributes of the update order context
        // The checkForUpdate mode does not need to set a download transport method.
        // There is nothing to download.
        TADDMversion = UpdateHelpers.getTADDMVersion();
        // Later steps depend on this value: buildUOC puts it into the update id.
        if (TADDMversion == null) {
            logger.warn("Unable to retrieve TADDM version. Assume TADDM not installed.");
            return null;
        }
        
        buildUOC(uoc, null, null);
        
        // Now order the update (UpdateId) using the specified update ID. This will
        // return the entire list of update identifiers describing the specified update ID.
        latestUpdate = orderTheUpdate(uoc);
        if (null == latestUpdate) {
            return null;
        }
    
        // Now we need to verify that the updates are actually newer than what is installed
        sud = verifyTheUpdate(latestUpdate, uoc);
        return sud;
    }

    /**
     * Runs order, version check, download, then install, and returns false without throwing when
     * TADDM is absent, nothing newer is found or ordering is refused. The download is tried over
     * DDPS first and then once over HTTPS. If the HTTPS try also fails, the downloads are cleaned
     * up and its exception is rethrown.
     */
    public boolean downloadAndInstallUpdate(CheckUpdateDetail cud)
    throws Exception {
        
        SensorUpdateDetail sud = null;
        UpdateOrderContext uoc = new UpdateOrderContext();
        UpdateOrderContext uoc2 = null;
        UpdateIdExpansionDetail latestUpdate = null;
        boolean downloadFailed = false;

        logger.debug("downloadAndInstallUpdate()", this);
        
        TADDMversion = UpdateHelpers.getTADDMVersion();
        if (TADDMversion == null) {
            logger.warn("Unable to retrieve TADDM version. Assume TADDM not installed.");
            return false;
        }
        
        // Set the necessary attributes of the update order context.
        // The downloadAndInstall mode needs to specify a download transport method.
        // Use 'DDPS' (for the 1st try).
        buildUOC(uoc, Transport.DDPS, null);
        
        // Now order the update (UpdateId) using the specified update ID. This will
        // return the entire list of update identifiers describing the specified update ID.
        latestUpdate = orderTheUpdate(uoc);
        if (null == latestUpdate) {
            return false;
        }
    
        // Now we need to verify that the updates are actually newer than what is installed
        sud = verifyTheUpdate(latestUpdate, uoc);
        if (sud == null) {
            return false;
        }
        
        // Actually perform the update downloading.
        // Create the target download directory.
        File targetDownloadDirectory = new File(Config.getRootDataDirectory().getPath()
                                                + File.separator 
                                                + "downloads" 
                                                + File.separator 
                                                + sud.getUpdateId());
        
        // Create the target extraction directory 
        File targetExtractionDirectory = new File(SENSORS_UPDATE_DATA_DIR_PATH);
        
        // Set the target directory here (after the target directory is created; see above).
        uoc.setDownloadPathname(targetDownloadDirectory);
        
        // Update status info with the fact that we're downloading the sensor update.  
        // This is for the UI to pick up and render onto the web page.
        cud.setStatusMessage(Messages.update_service_download_sensor);
        cud.setLabelStatusMessage("labelHealthUpdateServiceDownloadSensor");
        
        // (Actually) download the sensor update. 
        try {
            uoc.downloadUpdates();
            logger.debug("Download " + sud.getUpdateId() + " successful 1st attempt.", this);
        } catch (Exception e) {
            logger.error("Download " + sud.getUpdateId() + " failed 1st attempt\n: " + e, this);
            // The first attempt failed.
            // Now try 2nd attempt, over HTTPS.
            // Create a new UpdateOrderContext to set the new attrs.
            uoc2 = new UpdateOrderContext();
            // The retry names the exact update chosen by the first order, so it fetches that same
            // update with supersedes turned off rather than resolving the version prefix again.
            buildUOC(uoc2, Transport.HTTPS, latestUpdate.getUpdateId());
            uoc2.setDownloadPathname(targetDownloadDirectory);
            try {
                if (null == orderTheUpdate(uoc2)) {
                    throw new UpdateException(UpdateException.DOWNLOAD_FAILED, null);
                }
                uoc2.downloadUpdates();
                logger.debug("Download " + sud.getUpdateId() + " successful 2nd attempt", this);
            } catch (Exception e2) {
                // The 1st attempt failed already, so now we are done with the download with no luck.
                logger.error("Download " + sud.getUpdateId() + " failed 2nd attempt: " + e2, this);
                // Only set when both transports have failed, so the finally block below cleans the
                // downloads only in that case. After a successful retry the cleanup is left to the
                // install step's finally block.
                downloadFailed = true;
                throw e2;
            }
        } finally {
            logger.debug("Download finally() - " + downloadFailed, this);
            if (downloadFailed) {
                // Cleanup the downloads directory
                UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
            }
        }

        // Update status info with the fact that we're applying the sensor update.  
        // This is for the UI to pick up and render onto the web page.
        cud.setStatusMessage(Messages.update_service_apply_sensor);
        cud.setLabelStatusMessage("labelHealthUpdateServiceApplySensor");
        
        // Now we have the sensor package downloaded to the targetDownloadDirectory.
        // Next need to :
        //   - unzip the package
        //   - copy the sensor plugin to its proper location
        try {
            // Extract the update in the temporary target folder.
            if (!UpdateHelpers.extractUpdateData(uoc, targetDownloadDirectory, targetExtractionDirectory)) {
                throw new UpdateException(UpdateException.EXTRACT_SENSORS_FAILED, null);
            }

            // Delete the current sensors from the existing directory.
            if (!deleteSensorPlugins()) {
                throw new UpdateException(UpdateException.REMOVE_SENSORS_FAILED, null);
            }

            // Now it is safe to move the new sensors to the existing directory.
            if (!copySensorPlugins()) {
                throw new UpdateException(UpdateException.COPY_SENSORS_FAILED, null);
            }

            // Copy the properties file.
            if (!copyPropertiesFile()) {
                throw new UpdateException(UpdateException.COPY_SENSORS_FAILED, null);
            }
            
            // Copy the custom discovery profile template for the TSA.
            if (!copyTsaCustomProfileFile()) {
                throw new UpdateException(UpdateException.COPY_SENSORS_FAILED, null);
            }

            // Copy the extended attributes file.
            if (!copyTsaExtendedAttributesFile()) {
                throw new UpdateException(UpdateException.COPY_SENSORS_FAILED, null);
            }

            // Store the VRM into the properties and store the version into memory.
            if (!storeVersion(sud.getVersion())) {
                throw new UpdateException(UpdateException.COPY_SENSORS_FAILED, null);
            }
            // Set only after every copy step has succeeded, so a failed install leaves the
            // previously reported value in place.
            justInstalledVersion = sud.getVersion();
            
        } catch (Exception e) {
            // Re-throw the exception.
            throw e;
        } finally {
            // Runs on success and failure alike. The downloads and the extraction folder never
            // outlive one call.
            logger.debug("Install finally()", this);
            // Cleanup the downloads directory
            UpdateHelpers.cleanup(uoc, uoc2, targetDownloadDirectory, cud);
            // Delete the temporary folder.
            if (targetExtractionDirectory != null && targetExtractionDirectory.exists()) {
                logger.debug("Deleting the temorary sensor update data folder (" + targetExtractionDirectory + ").");
                FileHelper.remove(targetExtractionDirectory);
            }
        }
        
        return true;  
    }

    /**
     * Null until a downloadAndInstallUpdate call on this instance has fully succeeded.
     */
    public String getJustIntalledVersion() {
        return justInstalledVersion;
    }

    private void buildUOC(UpdateOrderContext uoc, Transport transport, String update) {
        
        String updateId = null;
        
        // Build the specified updateId
        if (null == update) {
            // TADDM doesn't specify updates so use this prefix option.
            updateId = "ptf/2.0.0.0-STG-SSTN-SENSORS-" + TADDMversion;
            uoc.setIncludeSupersedes(true);
            uoc.setSelectSupersedes(SelectSupersedes.allSuperseding);
        } else {
            updateId = "ptf/" + update;
            uoc.setIncludeSupersedes(false);
        }
        
        Identity subject = new Identity();
        subject.setProduct(UpdateHelpers.PRODUCT);
        String updateIds[] = new String[]{ updateId };
        
        // Set the necessary attributes of the update order context
        uoc.setUpdateIds(updateIds);
        uoc.setIncludeData(true);
        uoc.setIncludeMetaData(true);
        uoc.setIncludeUpdateIdExpansionDetail(true);
        uoc.setSubject(subject);

        UpdateHelpers.setSubmitter(uoc, true);
        UpdateHelpers.setPreviewKey(uoc);
        UpdateHelpers.setDownloadTransport(uoc, transport);
    }
    
    /**
     * Returns null when the update is not found or the caller is not authorized, so both cases
     * read as "no update". Any other ECCException propagates. When an update is found, every file
     * except those of the latest update is disabled for download.
     */
    private UpdateIdExpansionDetail orderTheUpdate(UpdateOrderContext uoc)
    throws Exception {
        UpdateIdExpansionDetail latestUpdate = null;

        try {
            uoc.orderUpdates();
            // buildUOC always sets exactly one update id, so index 0 is the whole request.
            logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
        } catch (ECCException e) {
            logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
            if (UpdateHelpers.updateNotFound(e)) {
                return null;
            }
            if (UpdateHelpers.notAuthorized(e)) {
                return null;
            }
            throw e;
        }
        
        // Find the last update in the returned updateId expansion detail list.
        latestUpdate = UpdateHelpers.findLatestUpdate(uoc.getUpdateIdExpansionDetail());
        // Disable all of the other updates for download.
        if (null != latestUpdate) {
            UpdateHelpers.disableUnwantedFiles(uoc, latestUpdate.getUpdateId());
        }
              
        return latestUpdate;
    }

    /**
     * Returns null when the installed version is equal to or newer than the update. With no
     * installed version the update always counts as newer. Only the first metadata entry of the
     * update is read.
     */
    private SensorUpdateDetail verifyTheUpdate(UpdateIdExpansionDetail ud, UpdateOrderContext uoc) 
    throws Exception {
        
        SensorUpdateDetail sud = null;
        
        // Get the update meta data from the (expanded) update detail.
        UpdateMetaData umd = (UpdateMetaData) ud.getMetaData()[0];
        logger.debug("Update found: " + ud.getUpdateId(), this);

        String installedVersion = UpdateHelpers.getCurrentSensorVersion();
        String updateVersion = getUpdateVersion(umd);
            
        List<String> enhancements = UpdateHelpers.getUpdateEnhancements(umd);

        // Decide if we have all of the update info
        if (installedVersion != null && 
            UpdateHelpers.compareVersions(installedVersion, updateVersion) >= 0) {
            logger.debug("Latest sensor update NOT newer than installed update.", this); 
        } else {
            logger.debug("Latest sensor update IS newer than installed update.", this);
            sud = new SensorUpdateDetail(ud.getUpdateId(), 
                                         umd.getReleaseDateTime(), 
                                         umd.getDescription(), 
                                         UpdateHelpers.getUpdateSize(uoc), 
                                         updateVersion, 
                                         enhancements);
        }
        
        return sud;
    }

    /**
     * Returns true when nothing matches or the directory cannot be listed, since list() then
     * yields null. It stops at the first failed delete, and plugins deleted before that stay
     * deleted.
     */
    private boolean deleteSensorPlugins() {
        File sensorInstallDirectory = new File(SENSOR_INSTALL_DIR_PATH);
        SensorNameFilter filter = new SensorNameFilter(SENSOR_PLUGIN_PREFIX);
        // Get the list of file/directory names that start with the sensor plugin prefix.
        String list[] = sensorInstallDirectory.list(filter);
        if ( list != null && list.length > 0) {
            for (int i=0 ; i < list.length ; i++)
            {
                /// Build the full path of the file or directory to be deleted.
                String deleteFilePath = SENSOR_INSTALL_DIR_PATH
                                      + File.separator
                                      + list[i]; 
                boolean success = FileHelper.removeUsingRoot(deleteFilePath);
                if (!success) {
                    logger.warn("Sensor plugin delete failed: " + deleteFilePath);
                    return false;
                } 
                logger.debug("Sensor plugin deleted: " + deleteFilePath);
            }
        }
        return true;
    }

    /**
     * Each matching entry is removed from the extraction folder whether or not its copy succeeded.
     * The method returns false on the first failed copy, and entries copied before it stay
     * installed. An empty or unlistable folder returns true.
     */
    private boolean copySensorPlugins() {
        File sensorUpdateDirectory = new File(SENSORS_UPDATE_DATA_DIR_PATH);
        SensorNameFilter filter = new SensorNameFilter(SENSOR_PLUGIN_PREFIX);
        // Get the list of file/directory names that start with the sensor plugin prefix.
        String list [] = sensorUpdateDirectory.list(filter);
        if (list != null && list.length > 0) {
            for (int i=0 ; i < list.length ; i++)
            {
                String sourcePath = SENSORS_UPDATE_DATA_DIR_PATH
                                  + File.separator
                                  + list[i];
                String destinationPath = SENSOR_INSTALL_DIR_PATH
                                       + File.separator
                                       + list[i];
                // Copy the update file or directory to the taddm sensor install directory.
                File source = new File(sourcePath);
                if (source.isFile()) {
                    // Copy the file up.
                    try{
                        FileHelper.copyUsingRoot(destinationPath, sourcePath);
                    } catch (IOException e) {
                        logger.warn("Sensor plugin (file) failed to copy: " + sourcePath);
                        source.delete();
                        return false;
                    }
                    source.delete();
                    logger.debug("Sensor plugin (file) copied: " + sourcePath);
                    // Both branches also reach the directory owner change below. The results of
                    // both owner calls are ignored here.
                    FileHelper.changeOwner(destinationPath, "taddmusr", "taddmusr");
                } else {
                    // Copy the entire directory structure up.
                    try {
                        FileHelper.copyDirectoryUsingRoot(destinationPath, sourcePath);
                    } catch (IOException e) {
                        logger.warn("Sensor plugin (dir) failed to copy: " + sourcePath);
                        FileHelper.remove(source);
                        return false;
                    }
                    FileHelper.remove(source);
                    logger.debug("Sensor plugin (dir) copied: " + sourcePath);
                }
                FileHelper.changeOwnerDirectory(destinationPath, "taddmusr", "taddmusr");
            }
        }
        return true;
    }
    
    /**
     * A properties file missing from the package is not an error and returns true. A failed copy
     * or owner change returns false.
     */
    private boolean copyPropertiesFile() {
        String sourcePath = SENSORS_UPDATE_DATA_DIR_PATH
                          + File.separator
                          + SENSOR_PROP_FILE;
        
        String targetPath = SENSOR_INSTALL_DIR_PATH
                          + File.separator
                          + SENSOR_PROP_FILE;
        logger.debug("Copying sensor properties " + sourcePath + " to " + targetPath);
        
        File source = new File(sourcePath);
        if(!source.exists()){
            logger.warn("File doesn't exists: " + sourcePath);
            return true;
        }

        // Copy the sensor properties file up.
        try{
            FileHelper.copyUsingRoot(targetPath, sourcePath);
        } catch (IOException e) {
            logger.warn("Copy TSA sensor properties failed.");
            return false;
        }
        source.delete();
        
        // Always be sure of the owner of the sensor property file.
        boolean success = FileHelper.changeOwner(targetPath, "taddmusr", "taddmusr");
        if (!success) {
            logger.error("Change owner TSA sensor properties file error");
            return false;
        }
        
        return true;
    }
    
    /**
     * Same rules as copyPropertiesFile: an absent profile is skipped with true, and a failed copy
     * or owner change returns false.
     */
    private boolean copyTsaCustomProfileFile() {
        String sourcePath = SENSORS_UPDATE_DATA_DIR_PATH
                          + File.separator
                          + TSA_CUSTOM_PROFILE_FILE;
        
        String targetPath = SENSOR_INSTALL_DIR_PATH
                          + File.separator
                          + TSA_CUSTOM_PROFILE_FILE;
        logger.debug("Copying TSA custom discovery profile " + sourcePath + " to " + targetPath);
        
        File source = new File(sourcePath);
        if(!source.exists()){
            logger.warn("File doesn't exists: " + sourcePath);
            return true;
        }

        // Copy the TSA custom discovery profile file up.
        try{
            FileHelper.copyUsingRoot(targetPath, sourcePath);
        } catch (IOException e) {
            logger.warn("Copy TSA custom discovery profile failed.");
            return false;
        }
        source.delete();
        
        // Always be sure of the owner of the TSA custom discovery profile file.
        boolean success = FileHelper.changeOwner(targetPath, "taddmusr", "taddmusr");
        if (!success) {
            logger.error("Change owner TSA custom discovery profile error");
            return false;
        }
        
        return true;
    }
    
    /**
     * Same rules as copyPropertiesFile: an absent attributes file is skipped with true, and a
     * failed copy or owner change returns false.
     */
    private boolean copyTsaExtendedAttributesFile() {
        String sourcePath = SENSORS_UPDATE_DATA_DIR_PATH
                          + File.separator
                          + TSA_EXTENDED_ATTRIBUTES_FILE;
        
        String targetPath = SENSOR_INSTALL_DIR_PATH
                          + File.separator
                          + TSA_EXTENDED_ATTRIBUTES_FILE;
        logger.debug("Copying TSA extended attributes " + sourcePath + " to " + targetPath);
        
        File source = new File(sourcePath);
        if(!source.exists()){
            logger.warn("File doesn't exists: " + sourcePath);
            return true;
        }

        // Copy the TSA extended attributes file up.
        try{
            FileHelper.copyUsingRoot(targetPath, sourcePath);
        } catch (IOException e) {
            logger.warn("Copy TSA extended attributes failed.");
            return false;
        }
        source.delete();
        
        // Always be sure of the owner of the TSA extended attributes file.
        boolean success = FileHelper.changeOwner(targetPath, "taddmusr", "taddmusr");
        if (!success) {
            logger.error("Change owner TSA extended attributes error");
            return false;
        }
        
        return true;
    }

    /**
     * Loads the existing file first so that other keys survive the rewrite, then stores the whole
     * set back. A missing file is created. The key depends on whether this is a production install.
     */
    private static boolean storeVersion(String version) {
        
        Properties props = new Properties();
        IPath path = Activator.getDefault().getStateLocation();
        File propFile = new File(path
                                 +File.separator
                                 +"update_config.properties");

        String propName = (UpdateHelpers.productionInstall ?
                           "com.ibm.servicestation.sensor.vrm" :
                           "com.ibm.servicestation.sensor.version");
        
        logger.debug("The sensor version will be stored into the update properties file."
                     +"\n    Update properties file : \"" + propFile.getPath() + "\"."
                     +"\n    File exists            : " + propFile.exists() + "."
                     +"\n    Production mode        : " + UpdateHelpers.productionInstall + "."
                     +"\n    Property name          : \"" + propName + "\"."
                     +"\n    Version to be stored   : \"" + version + "\".");
        
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            // Load the current properties file, if there is one yet.
            if (propFile.exists()) {
                in = new FileInputStream(propFile);
                props.load(in);
                in.close();
            }
            
            // Now store the product version into the properties.
            props.setProperty(propName, version);
            
            // Store the properties back persistently in the state location.
            out = new FileOutputStream(propFile);
            props.store(out, null);
            out.close();
            
            logger.debug("The sensor version has been successfully stored (\"" + version + "\").");
        } catch (IOException e) {
            logger.error("Error storing to update_config.properties - " + e);
            return false;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) {}
            }
            if (out != null) {
                try { out.close(); } catch (IOException e) {}
            }
        }
        
        return true;
    }
    
    /**
     * When getInstallMode() is false, the metadata version is replaced by one built from the
     * release time in milliseconds. That makes the comparison in verifyTheUpdate depend on the
     * release time instead.
     */
    private static String getUpdateVersion(UpdateMetaData umd) {
    	String version = umd.getVersion();
    	if(!UpdateHelpers.getInstallMode()) {
    		String bdt = String.valueOf(umd.getReleaseDateTime().getTimeInMillis());
    			if ( bdt != null ) {
    				long bdtl = Long.parseLong(bdt);
    				version = UpdateHelpers.convertMsToVersion(bdtl);
        	}
        	else {
        		version = null;
        	}
        }
    	logger.debug("Version from update: " + version);
        return version;
    }
}
