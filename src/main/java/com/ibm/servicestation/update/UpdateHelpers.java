/*
 * Static helpers for the update process: they read installed component versions, compare version
 * strings, set up update orders, and extract, copy and delete update files. Installed versions
 * come from property files, the feature service, stored settings or command output, and most
 * getters return a default or null instead of throwing. getCurrentApplianceVersion reloads the
 * shared productionInstall flag from the testing properties file. getInstalledApplianceVersion and
 * getCurrentSensorVersion read that flag, so they use whatever mode was last loaded, which is true
 * before any load. Values recorded by update steps live in update_config.properties in the plug-in
 * state location, and order contexts are closed on a separate thread.
 */
package com.ibm.servicestation.update;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.common.ProfileContext;
import com.ibm.ecc.protocol.ClientAuthentication;
import com.ibm.ecc.protocol.ClientInvalidInformation;
import com.ibm.ecc.protocol.Credentials;
import com.ibm.ecc.protocol.DataPortPreference;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.DeliveryPreference;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;
import com.ibm.lwi.deployment.services.IFeatureServices;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.applier.UpdateApplier;
import com.ibm.servicestation.update.detail.CheckUpdateDetail;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;

public class UpdateHelpers {
	// Version 1 Release 1
	private static final String COPYRIGHT = "IBM Confidential\nService Station Version 1 Release 1\n"+
											"(C) Copyright IBM Corp. 2011";
	//principle {Class} being serviced
	static final String PRODUCT = new String("ibm/Other software/Service Station");
	/**
	 * getInstalledApplianceVersion matches feature list entries that contain this string.
	 */
	static final String FEATURE = "com.ibm.servicestation.feature";
	static final String SUBMITTER_NAME = "Service Station";
	static final String SUBMITTER_VERSION = "1.2.1";
	
	// Internal constants
	static final String APPLICATION_BUILD_PROPERTY = "APPLIANCE_BUILD_DATETIME";
	/**
	 * Optional testing file. getInstallMode reads update_mode from it and setPreviewKey reads
	 * preview_key from it. When the file is absent, production mode applies and no preview
	 * credentials are added.
	 */
	static final String UPDATE_PROP_FILENAME = "/opt/ibm/servicestation/workspace/UpdateTesting.properties";
	static final String UPDATE_MODE_PROPERTY = "update_mode";
	static final String PREVIEW_KEY_PROPERTY = "preview_key";
	
	/**
	 * Holds both the sensor version keys and MDC_VERSION_PROPERTY. It is looked up in the
	 * directory returned by getTADDMConfigPath.
	 */
	static final String SENSOR_PROP_VERS_FILE = "sstation_sensor.properties";
	static final String TADDM_COLLATION_FILE = "collation.properties";
	static final String TADDM_VERSION_PROPERTY = "com.collation.version";
	static final String SENSOR_PROP_FILE = "serviceStationSensor.properties";
	
	static final String APPLICATION_UPDATE = "1.0.5.0-STG-SSTN-APP";
	static final String SENSOR_UPDATE_PREFIX = "1.0.1.0-STG-SSTN-SENSORS-";
	static final String COMPONENT_UPDATE = "1.2.1.0-STG-SSTN-COMP";
	static final String MCP_UPDATE = "1.0.1.0-STG-SSTN-OS-7.0";
	static final String DSCLI_UPDATE = "1.0.1.0-STG-SSTN-DSCLI";
	static final String SENSOR_VERSION_PROPERTY = "com.ibm.servicestation.sensor.vrm";
	
	static final String APPLICATION_UPDATE_DEV = "1.0.0.0-STG-SSAPP-DEVBUILD";
	/**
	 * Read instead of SENSOR_VERSION_PROPERTY when productionInstall is false, both from the
	 * sensor file and from stored properties.
	 */
	static final String SENSOR_VERSION_PROPERTY_DEV = "com.ibm.servicestation.sensor.version";
	static final String MDC_VERSION_PROPERTY = "com.ibm.servicestation.mdc.vrm";
	static final String FULL_VERSION_PROPERTY = "com.ibm.servicestation.fullApplianceVersion";
	static final String PATCH_LEVEL_PROPERTY = "com.ibm.servicestation.patchLevel";
	static final String AUTO_UPDATE_PROPERTY = "com.ibm.servicestation.autoUpdateComplete";
	static final String DB2_VERSION_PROPERTY = "com.ibm.servicestation.db2Version";
	static final String OS_RELEASE_FILE = "/etc/os-release";
	static final String LIBERTY_VERSION_FILE = "/opt/ibm/servicestation/liberty/lib/versions/WebSphereApplicationServer.properties";
	static final String TADDM_CONTROL_SCRIPT = "/opt/ibm/taddm/dist/bin/control";
	
	/**
	 * Used to join path segments throughout, including the relative ".." paths built from the
	 * platform install location.
	 */
	static final String SLASH = System.getProperty("file.separator");
	
	/**
	 * Shared mode flag. It is set only by getCurrentApplianceVersion, which gets it from
	 * getInstallMode. When false, the appliance version comes from the stored build time and the
	 * sensor version from the development key.
	 */
	protected static boolean productionInstall = true;  // false = using image build date/time
	
	static final Log logger = Log.getLog(UpdateHelpers.class);
	
	/**
	 * Queues a restart through the IControl service and returns without waiting. The argument is
	 * not read.
	 */
	protected static void startRestartJob(Object o) {
		logger.debug("startRestartJob()");
		
		final ServiceTracker tracker = new ServiceTracker(Activator.getContext(), IControl.class.getName(), null);
		tracker.open();
		
		try {
			// If no IControl service is registered, getService returns null, and the restart call
			// then throws. The catch below logs that exception, so the caller sees no failure.
			IControl control = (IControl)tracker.getService();
			
			// queue up the restart to run in 30 seconds
			control.restart("System", 30000);
			logger.debug("Restart job queued");
		}
		catch (Exception e) {
			logger.error("Error on restart: "+e);
		}
		finally {
			tracker.close();
		}
		
	}
	
	/**
	 * Deletes every entry directly under the update site folder whose name does not contain
	 * "update_policy.xml". The update site folder itself is kept.
	 */
	protected static void cleanUpdateImages() {
		
		File updateImages = getUpdateSitePath();
		File[] children = updateImages.listFiles();
		if (children != null) {
			for (File f : children) {
				String filename = f.getName();
				if (filename.indexOf("update_policy.xml") < 0) {
					// recursively clean update.images site path, but preserve update_policy.xml
					// for download mode "stage & run"
					cleanDirectory(f);
				}
			}
		}
	}
	
	/**
	 * Deletes depth first, children before the parent, because File.delete fails on a non-empty
	 * directory. The result reports only whether the top-level entry itself was deleted. A missing
	 * path returns false without doing anything.
	 */
	protected static boolean cleanDirectory(File dir) {
		
		if (!dir.exists()) { return false; }
		
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			// Failures on individual children are ignored here. They show up only as a false
			// result from the final delete of the parent.
			for (File f : children) {
				cleanDirectory(f.getAbsoluteFile());
			}
		}
		return (dir.delete());
	}
	
	/**
	 * Copies recursively and stops at the first failed file or sub folder, leaving whatever was
	 * already copied in place.
	 */
	protected static boolean copyDirectory(File sourceDir, File targetDir) {
		
		if (!sourceDir.isDirectory()) {
			logger.warn("Element is not a directory: "+sourceDir.toString());
			return false; }
		
		// mkdir creates a single level only, so the parent of targetDir must already exist.
		// Otherwise the copies below fail.
		if (!targetDir.exists()) { targetDir.mkdir(); }
		
		String[] elements = sourceDir.list();
		
		for (int i=0; i < elements.length; i++) {
			
			File sourceChild = new File(sourceDir, elements[i]);
			File targetChild = new File(targetDir, elements[i]);
			
			if (sourceChild.isDirectory()) {
				if (!copyDirectory(sourceChild, targetChild)) {
					logger.warn("Copy directory failed: "+sourceChild.toString());
					return false;
				}
			}
			else {
				if (!copyFile(sourceChild, targetChild)){ 
					logger.warn("Copy file failed: "+sourceChild.toString());
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Overwrites targetFile. Returns false and logs the error on any read or write failure, and
	 * both streams are closed in every case.
	 */
	protected static boolean copyFile(File sourceFile, File targetFile) {
		
        InputStream is = null;
        OutputStream os = null;
        boolean success = false;
    
        try {
            is = new FileInputStream(sourceFile);
            os = new FileOutputStream(targetFile);
            // Transfer source to target
            final byte[] buffer = new byte[2048];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop. Each chunk is at most the
            // 2048-byte buffer.
            while ((len = is.read(buffer)) > 0) { os.write(buffer, 0, len); }
            success = true;
        } 
        catch (IOException e) {
        	logger.warn("Copy file error: "+e);
        	success = false;
        }
    	finally {
            // Close streams
    		try { if (is != null) is.close(); } catch (IOException e) {}
            try { if (os != null) os.close(); } catch (IOException e) {}
        }

        return success;
	}
	
	
	/**
	 * Returns true only if at least one downloaded package ending in ".zip" was extracted from sourceDir into
	 * targetDir; on an extraction error the order is closed, targetDir removed and the update
	 * aborted.
	 */
	protected static boolean extractZips(UpdateOrderContext uoc, String sourceDir, String targetDir) throws Exception {
		boolean success = false;
		
		for (int i=0; i < uoc.getUpdatePackages().length; i++) {
			UpdatePackage up = uoc.getUpdatePackage(i); 
			if (up.isDownloadEnabled() && up.getDownloadFilename().getName().endsWith(".zip")) {
				
				// Only the file name of the download is used, so each package is expected directly
				// inside sourceDir.
				String fullFilename = sourceDir + SLASH + up.getDownloadFilename().getName();
				
				try { 
					
					unzip(new File(fullFilename), new File(targetDir)); 
					logger.debug("Successfully unzipped "+fullFilename);
					success = true;
				}
				catch (IOException e) { 
					logger.warn("Exception unzipping site: "+e); 
					closeUOC(uoc);
					cleanDirectory(new File(targetDir));
					throw new UpdateException(UpdateException.EXTRACT_FAILED, null);
					}
			}
		}
		return success;
	}
	
	/**
	 * Writes each file entry of the zip under dir and returns dir. Directory entries are skipped,
	 * and folders are created from the parents of file entries.
	 */
	protected static File unzip(File zipFile, File dir) throws IOException {
		
        int BUFFER = 2048;
        
        BufferedOutputStream dest = null;
        FileInputStream fis = null;
        ZipInputStream zis = null;

        try {
        	fis = new FileInputStream(zipFile);
        	zis  = new ZipInputStream(new BufferedInputStream(fis));
        	ZipEntry entry;
        	String basePath = dir.getCanonicalPath();
        	// The trailing separator keeps a sibling folder from passing the prefix test. For
        	// example, a canonical path of /x/target2/f does not start with /x/target/.
        	if (!basePath.endsWith(File.separator)) { basePath = basePath + File.separator; }
        
        	while((entry = zis.getNextEntry()) != null) {
        		logger.debug("Extracting: " +entry); 
        		int count;
        		byte data[] = new byte[BUFFER];
        		// Write the files to the disk
        		if (entry.isDirectory()) { continue; }
        		File file = new File(dir, entry.getName());
        		// Entries whose canonical path leaves dir, such as names containing "../", abort
        		// the whole extraction with an IOException.
        		if (!file.getCanonicalPath().startsWith(basePath)) {
        			throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
        		}
        		// Existing files are not overwritten. When several zips are unpacked into one
        		// folder, the first zip to write a path wins, which is why extractUpdateData
        		// empties its folder first.
        		if (file.exists()) { continue; }
        		
        		File parent = file.getParentFile();
        		if (!parent.exists()) { parent.mkdirs(); }
        		FileOutputStream fos = new FileOutputStream(file);
        		dest = new BufferedOutputStream(fos, BUFFER);
        		while ((count = zis.read(data, 0, BUFFER)) != -1) {
        			dest.write(data, 0, count);
        		}
        		// close the output stream before the next entry
        		dest.flush();
        		// Each entry gets its own stream. Closing it here keeps the file complete before
        		// the next entry starts reading.
        		dest.close();
        	}
        	zis.close();
        }
        finally {
			if (dest != null) { try { dest.close(); } catch (IOException e) {} }
			if (zis != null) { try { zis.close(); } catch (IOException e) {} }
        }
		return dir;
	}
	
	/**
	 * The update site folder is the "update.images" folder three directory levels above the
	 * platform install location.
	 */
	protected static File getUpdateSitePath() {
    	
    	// Return the path/directory of the update site
		String path = Platform.getInstallLocation().getURL().getFile();
		File installPath = new File(path);
		
		return new File (installPath, 
						 ".." + SLASH +
						 ".." + SLASH +
						 ".." + SLASH + 
						 "update.images");
	}

	/**
	 * Builds a version string as month.day.year.hour from a millisecond time, in the default time
	 * zone. For example, month index 2 (zero-based) becomes 3, day 9 stays 9 and hour 7 is padded
	 * to 07, giving "3.9.<year>.07". Only the hour is zero-padded.
	 */
	protected static String convertMsToVersion(long ms) {
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		
		String month = Integer.toString(c.get(Calendar.MONTH)+1);
		String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		String hour;
		if (c.get(Calendar.HOUR_OF_DAY) < 10) { 
			hour = "0" + Integer.toString(c.get(Calendar.HOUR_OF_DAY)); 
		} else {
			hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		}
		String year = Integer.toString(c.get(Calendar.YEAR));
		
		return month+"."+day+"."+year+"."+hour;
	}
	
	/**
	 * 
	 * @param version1
	 * @param version2 
	 * 
	 * @return 0 
	 *            Indicates that 'version1' is equal to 'version2', or that either is null or empty.<br> 
	 *         a positive value 
	 *            Indicates that 'version1' is greater than 'version2'.<br>
	 *         a negative value 
	 *            Indicates that 'version1' is less than 'version2'.
	 */
	protected static int compareVersions(String version1, String version2) {
		
		// A null or empty argument on either side makes the versions compare as equal.
		if (version1 == null || version2 == null || version1.length() == 0 || version2.length() == 0) { return 0; }
		
		// Letters become zeros so the string can be parsed as an OSGi Version. For example, "1.2a"
		// becomes "1.20", which has minor part 20.
		String temp1 = version1.replaceAll("[A-Za-z]", "0");
		String temp2 = version2.replaceAll("[A-Za-z]", "0");
		
		Version v1 = new Version(temp1);
		Version v2 = new Version(temp2);
		
		if (v1.getQualifier() == "") { 
			v1 = new Version(temp1.concat(".0")); 
			if (v1.getQualifier() == "") {
				v1 = new Version(v1.toString().concat(".0")); }
		}
		if (v2.getQualifier() == "") { 
			v2 = new Version(temp2.concat(".0")); 
			if (v2.getQualifier() == "") {
				v2 = new Version(v2.toString().concat(".0")); }
		}
		
		logger.debug("v1: "+v1+" v2: "+v2+" Compare: "+Integer.toString(v1.compareTo(v2)));
		
		return (v1.compareTo(v2));
	}
	
	/**
	 * Writes one property to eccBase.properties. Errors are only logged. The unlock in finally
	 * runs whether load or store succeeded or failed.
	 */
	protected static void setBuildDateTime(String dateTime, String prop) {
		
		logger.debug("Storing "+prop+": "+dateTime, null); 
		Config baseConfig = null;
		try {
			baseConfig = new Config("eccBase.properties");
			baseConfig.load("eccBase.properties", true, true);
			baseConfig.setProperty(prop, dateTime);
			baseConfig.store(true);
		} catch (ECCException e2) {
			logger.debug("Error storing "+prop+": "+e2, null); 
		} finally {
			if (baseConfig != null) { baseConfig.unlock(); }
		}
	}
	
	/**
	 * Reads the property from a newly constructed Config without the load call used by
	 * setBuildDateTime. Returns null when the property is missing or the Config cannot be created.
	 */
	protected static String getBuildDateTime(String prop) {
		
		String dateTime = null;
		Config baseConfig = null;
		try {
			baseConfig = new Config("eccBase.properties");
			dateTime = baseConfig.getProperty(prop);
		} catch (ECCException e) {
			e.printStackTrace();
		}
		
		return dateTime;
	}
	
	/**
	 * Returns false only when the testing file exists and update_mode equals "development",
	 * ignoring case. A missing file, a missing key or a read error all give true.
	 */
	protected static boolean getInstallMode() {
		
		boolean prodInstall = true;
		
		File updateFile = new File(UPDATE_PROP_FILENAME);
		if (updateFile.exists()) {
			try (FileInputStream in = new FileInputStream(updateFile)) {
				Properties properties = new Properties();
				properties.load(in);
				String mode = properties.getProperty(UPDATE_MODE_PROPERTY);
				if (mode != null ) { if (mode.equalsIgnoreCase("development")) { prodInstall = false; } }
			}
			catch (Exception e) {
				logger.error("Error getting install mode: "+e);
			}
		}
		logger.debug("Production install mode: "+ prodInstall);
		return prodInstall;
	}
	
	/**
	 * The close runs on a new thread, so this returns before the order context is actually closed.
	 */
	protected static void closeUOC(UpdateOrderContext uoc) {
		
		// close() needs to be async
		new Thread(new CloseUOC(uoc)).start();
		logger.debug("Closing UOC async issued....");
	}
	
	/**
	 * Sums the sizes of all packages in the order, whether or not they are enabled for download. A
	 * null context or a null package array gives 0.
	 */
	protected static long getUpdateSize(UpdateOrderContext uoc) {
		
		long totalSize = 0;
		
		if (null != uoc) {
			if (null != uoc.getUpdatePackages()) {
				for (int i=0; i < uoc.getUpdatePackages().length; i++) {
					UpdatePackage up = uoc.getUpdatePackage(i); 
					totalSize += up.getSize();
				}
				return totalSize;
			} else { return 0; }
		} else { return 0; }
	}
	
	/**
	 * True only for message id 1018 whose cause is a ClientInvalidInformation. The same id with
	 * any other cause gives false.
	 */
	protected static boolean productNotFound(ECCException e) {
		
		if (e.getECCMessage().getIdAsInt() == 1018) {
			Throwable t = e.getCause();
			if (t instanceof ClientInvalidInformation) {
				logger.warn("SS product not found in FSP", null);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The message id alone decides the result. The cause is not examined.
	 */
	protected static boolean updateNotFound(ECCException e) {
		
		if (e.getECCMessage().getIdAsInt() == 3000) {
			logger.warn("Update not found in FSP", null);
			return true;
		}
		return false;
	}
	
	/**
	 * Message id 1020 always gives true. The type of the cause changes only the log text.
	 */
	protected static boolean notAuthorized(ECCException e) {
		
		if (e.getECCMessage().getIdAsInt() == 1020) {
			Throwable t = e.getCause();
			if (t instanceof ClientAuthentication) {
				logger.warn("Client Authentication error: "+t, null);
			}
			else {
				logger.warn("Other authority error: "+t, null); 
			}
				
			return true;
		}
		return false;
	}

	/**
	 * Reads the entity id of the default profile. Returns null when the lookup throws, and the
	 * error is logged.
	 */
	public static String getEccEntityId() {

		ProfileContext pc = new ProfileContext();
		pc.associateWithDefaultProfile();

		String entityId = null;
		try {
			entityId = pc.getEntityId();

			logger.debug("Entity id = " + entityId);
		} catch (ECCException e) {
			logger.debug("Error retrieving entity id " + e, e);
		}
		
		return entityId;
	}
	
	/**
	 * Also refreshes productionInstall, which changes how this call and later
	 * getCurrentSensorVersion calls pick their sources. "0.0.0" is returned when no version can be
	 * determined.
	 */
	public static String getCurrentApplianceVersion() {
		
		// Method to return the current appliance version from the
		// LWI FeatureService
		
	    ServiceReference servref = 
			Activator.getContext().getServiceReference(IFeatureServices.class.getName());
		IFeatureServices service = 
			(IFeatureServices)(Activator.getContext().getService(servref));
		
		productionInstall = UpdateHelpers.getInstallMode();
		
		String ver = getInstalledApplianceVersion(service);
		// The service reference is released after the version is read, so the service object must
		// not be kept.
		Activator.getContext().ungetService(servref);
		
		if (ver == null) {
			ver = "0.0.0";
		}
		
		return ver;
	}
	
	public static String getCurrentSmcliVersion() {
		// Method to obtain the current version of SMcli from the system
		// by calling an RPM query.
		// Return the results as a string.
		String ver = null;
		final String SMCLI_QUERY = "rpm -qi SMclient";
		
		String cmdString = SMCLI_QUERY;
		logger.debug("Command: " + cmdString);
		ExecResult result = ExecCommand.runCommand(cmdString);
		// Returns null when the rpm query fails, for example when the package is not installed.
		if ( ! result.isSuccess() ) {
			String errMsg = "query rpm failed: " + result.getError();
			logger.error(errMsg);
			return null;
		}
		else {
			try {
				String output = result.getOutput();
				// Takes the text after the first "Version" label's colon up to the next white space,
				// so "Version : 10.70 Vendor: x" and "Version : 10.70\nRelease : 1" give "10.70".
				int versionIndex = output.indexOf("Version");
				int colonIndex = output.indexOf(":", versionIndex);
				String afterColon = output.substring(colonIndex+1);
				ver = afterColon.trim().split("\\s")[0];
			}
			catch (Throwable t) {
				logger.error("Exception: "+t);
			}
		}
			return ver;
	}
    
	/**
	 * Returns the "version" entry of the file, or null when the file cannot be read or has no such
	 * key.
	 */
	public static String getCurrentXcliVersion() {
		// Method to return the version of XIVCLI from the locally installed file
		// $HOME/properties/xiv-version.properties ($HOME=/opt/XIVGUI)
		String ver = null;
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("/opt/XIVGUI/properties/xiv-version.properties")) {
			props.load(in);
			Object version = props.get("version");
			if (version != null) { ver = version.toString(); }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.debug("Current XCLI version: "+ver);
		
		return ver;
	}
	
	/**
	 * Returns PRODUCT_VERSION_NUMBER from the installer variables file, or null when the file or
	 * key is missing.
	 */
	public static String getCurrentDscliVersion() {
		// Method to return the version of DSCLI from a locally installed file
		// /opt/ibm/dscli/_uninst/installvariables.properties
		String ver = null;
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("/opt/ibm/dscli/_uninst/installvariables.properties")) {
			props.load(in);
			Object version = props.get("PRODUCT_VERSION_NUMBER");
			if (version != null) { ver = version.toString(); }
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.debug("Installed version of DSCLI: "+ver);

		return ver;
	}
	
	public static String getCurrentSensorVersion() {
		// Return the running sensor version
		String ver = null;
		Properties properties = new Properties();
		File prop = new File(UpdateHelpers.getTADDMConfigPath(), SENSOR_PROP_VERS_FILE);
		
		FileInputStream in = null;
		// The sensor version propfile needs to deleted prior to sensor installation.  
		// When we install the sensor, we reload
		// The property file and ask for the version.  Need to make sure we get this 
		// Updated property file.
		
		try {
			
			in = new FileInputStream(prop);
			properties.load(in);
			
			if (productionInstall) {
				ver = properties.getProperty(SENSOR_VERSION_PROPERTY);
			} else {
				ver = properties.getProperty(SENSOR_VERSION_PROPERTY_DEV);
			}
			in.close();
			
			// An empty value in the file counts as missing, so a stored value or the default is
			// used instead.
			if (ver != null) { if (ver.equalsIgnoreCase("")) { ver = null; } }
		} catch (IOException e) {
			logger.error("Error loading ServiceStationSensor.properties: "+e); 
		}
		finally {
			if (in != null) { try { in.close(); } catch (IOException e) {} }
		}
		
		// A sensor update stores the version it installed in the update properties (UpdateSensors).
		String stored = getStoredProperty(productionInstall ? SENSOR_VERSION_PROPERTY : SENSOR_VERSION_PROPERTY_DEV);
		if (stored != null) { ver = stored; }
		
		// If a version is not found, set a default of 1.0.0.0 so CheckUpdate has 
		// a handle.  
		
		if (ver == null) { ver = "1.0.0.0"; }
		logger.debug("Installed sensor version: "+ver);
		return ver;
	}
	
	/**
	 * Two levels above the sensor plug-ins folder, then "etc". The plugins path
	 * .../taddm/dist/osgi/plugins therefore resolves to .../taddm/dist/etc.
	 */
	protected static File getTADDMConfigPath() {
		
		return new File (getSensorInstallPath(), 
		 		 ".." + SLASH +
		 		 ".." + SLASH + 
		 		 "etc" + SLASH);
	}
	
	/**
	 * Four levels above the platform install location (tsa.war/WEB-INF/eclipse), then down into
	 * taddm/dist/osgi/plugins.
	 */
	protected static File getSensorInstallPath() {
		
		String path = Platform.getInstallLocation().getURL().getFile();
		File installPath = new File(path);
		
		return new File (installPath, 
						 ".." + SLASH +
						 ".." + SLASH +
						 ".." + SLASH + 
						 ".." + SLASH + 
						 "taddm" + SLASH +
						 "dist" + SLASH +
						 "osgi" + SLASH +
						 "plugins" + SLASH);
	}
	
	/**
	 * Returns null when collation.properties cannot be read. It also returns null when the file
	 * lacks the version key.
	 */
	protected static String getTADDMVersion() {
		
		Properties properties = new Properties();
		File prop = new File(getTADDMConfigPath(), TADDM_COLLATION_FILE);
		try (FileInputStream in = new FileInputStream(prop)) {
			properties.load(in);
			String ver = properties.getProperty(TADDM_VERSION_PROPERTY);
			logger.debug("TADDM version: "+ver); 
			return ver;
		} catch (IOException e) {
			logger.error("Error loading "+TADDM_COLLATION_FILE+": "+e); 
			return null;
		}
	}
	
	/**
	 * In development mode the version is derived from the stored build time. Otherwise it comes
	 * from the last enabled feature entry that contains FEATURE. Returns null when neither source
	 * gives a value.
	 */
	public static String getInstalledApplianceVersion(IFeatureServices featureSrv) {

		// The feature services refers to the appliance version level.  The properties file refers to the sensor.
		String version = null;
		logger.debug( "getInstalledVersion()");

		if (! productionInstall) { // using image build date/time
			String bdt = getBuildDateTime(APPLICATION_BUILD_PROPERTY);
			if (bdt != null) {
				// A stored build time that is not a number makes parseLong throw
				// NumberFormatException to the caller.
				long bdtl = Long.parseLong(getBuildDateTime(APPLICATION_BUILD_PROPERTY));
				version = convertMsToVersion(bdtl);
			} else {
				version = null; 
			}
			logger.debug("Installed version: "+version);
			return version;
		}
		
		// else, use FeatureServices
		
		if ( featureSrv != null ) {
			
			String[] features = featureSrv.getFeaturesList();
			
			// descend the array, looking for the most recent enabled feature
			for (int i=features.length-1; i > -1; i--) {
				if (features[i] != null) {
					if (features[i].contains(FEATURE) ) {
						// Entries have the form name_version:state. For example,
						// "com.ibm.servicestation.feature_1.0.5:Enabled" gives vers "1.0.5" and
						// state "Enabled". The version runs from after the first '_' to the last
						// ':'.
						String vers = features[i].substring((features[i].indexOf('_')+1), features[i].lastIndexOf(':'));
						vers = vers.trim();
						String state = features[i].substring((features[i].lastIndexOf(':')+1), features[i].length());
						logger.info("Feature found: "+features[i]);
						if (state.equals("Enabled")) { version = vers; break; }
					}
				}
			}
		}
		logger.debug("Installed version: "+version); 
		return version;
	}
	
	/**
	 * Returns null for anything that is not an ECCException. When a cause is present, the status
	 * carries the cause and the fixed message "update_check_failed" instead of the message id.
	 */
	public static IStatus getECCError(Throwable t) {
	
		if (t instanceof ECCException) {
			ECCException ecc = (ECCException)t; 
			String err = ecc.getECCMessage().getId();
			// Set an error message from the ECCException
			IStatus status = new Status(IStatus.ERROR, "com.ibm.servicestation.update.lwi", err, ecc);
			// if there's a deeper error message, then return that information
			if (ecc.getCause() != null) {
				return new Status(IStatus.ERROR, "com.ibm.servicestation.update.lwi", 
						"update_check_failed", ecc.getCause());
			}
			return status;
		}
		return null;
	}
	
	/**
	 * Identifies the submitter of the order by SUBMITTER_NAME, adding SUBMITTER_VERSION only when
	 * withVersion is true.
	 */
	public static void setSubmitter(UpdateOrderContext uoc, boolean withVersion) {
		// Set the uoc submitter to identify Service Station
    	Identity id = new Identity();
    	id.setName(SUBMITTER_NAME);
    	if (withVersion) { id.setVersion(SUBMITTER_VERSION); }
    	uoc.setSubmitter(id);
    	
	}
	
	public static void setPreviewKey(UpdateOrderContext uoc) {
		// Checks to see if the user wants to run in 
		// "preview mode"
		// If yes, sets up and adds the credentials,
		// and the UpdateOrderContext parameters
		
		// see if we should get on the preview list
		File updateFile = new File(UPDATE_PROP_FILENAME);
		if (updateFile.exists()) {
			try (FileInputStream in = new FileInputStream(updateFile)) {
				Properties properties = new Properties();
				properties.load(in);
				String key = properties.getProperty(PREVIEW_KEY_PROPERTY);
				if (null != key) {
					logger.debug("Preview key exists");
			    	Credentials cred_key = new Credentials();
			    	cred_key.setAuthority("ibm/key");
			    	
			    	// getBytes with no argument encodes the key in the platform default charset.
			    	cred_key.setKey(key.getBytes());
			    	Credentials[] creds = new Credentials[1];
			    	creds[0] = cred_key;
			    	
			    	// set UOC preview flags
			    	uoc.setIncludeRestrictedUpdates(true);
			    	uoc.setSelectRestrictedInclusions(UpdateOrderContext.RestrictionType.PREVIEW);
			    	uoc.setSelectRestrictedInclusionRule(UpdateOrderContext.RestrictionRule.CONTAINSANY);
			    	
			    	// set credentials
			        try {
			        	uoc.addCredentials(creds);
			            }
			            catch(ECCException e) {
						logger.error("Unable to set credentials "+e);
			            }
				} else {
					logger.debug("Preview key DOES NOT exists");
				}
			}
			catch (Exception e) {
				logger.error("Error reading UpdateTesting.properties "+e);
			}
		}
	}
	
	/**
	 * cud must not be null, because its status message is cleared first. Either order context may
	 * be null. downloadDir is deleted together with its contents.
	 */
	protected static void cleanup(UpdateOrderContext uoc, UpdateOrderContext uoc2, File downloadDir, CheckUpdateDetail cud) {
		
		cud.setStatusMessage(null);
		cleanDirectory(downloadDir);
    	if (uoc != null) {	closeUOC(uoc);	}
    	if (uoc2 != null) 	{ closeUOC(uoc2); }
	}
	
	
	/**
	 * Replaces the order's delivery preferences with a single preference whose data port lists
	 * only the given transport.
	 */
	public static void setDownloadTransport(UpdateOrderContext uoc, Transport transport) {
		// Set the download transport to the given transport
		DeliveryPreference dp[] = new DeliveryPreference[1];
		dp[0] = new DeliveryPreference();
		DataPortPreference dpp = new DataPortPreference();
		Transport tr[] = new Transport[1];
 		tr[0] = transport;
		dpp.setTransport(tr);
		dp[0].setDataPortPreference(dpp);
		//need to set delivery preference
		uoc.setDeliveryPreference(dp);
	}

	/**
	 * The update data folder read by the UpdateApplier at the next start.
	 */
	static File getAppUpdateDataDirectory() {
		return UpdateApplier.updateFolder;
	}
	
	static void cleanAppUpdateData() {
		logger.debug("Cleaning the application update data: " + cleanDirectory(getAppUpdateDataDirectory()));
	}
	
	/**
	 * The downloads folder under the root data directory returned by Config.
	 */
	static String getDownloadPath() {
		return Config.getRootDataDirectory().getPath() + SLASH + "downloads";
	}
	
	/**
	 * Extracts the package named zipName of the order from sourceDir into targetDir.
	 */
	static boolean extractOneZip(UpdateOrderContext uoc, String sourceDir, String targetDir, String zipName) throws Exception {
		for (int i=0; i < uoc.getUpdatePackages().length; i++) {
			if (uoc.getUpdatePackage(i).getDownloadFilename().getName().equals(zipName)) {
				try {
					unzip(new File(sourceDir, zipName), new File(targetDir));
					return true;
				}
				catch (IOException e) {
					logger.warn("Exception unzipping " + zipName + ": " + e);
					closeUOC(uoc);
					cleanDirectory(new File(targetDir));
					throw new UpdateException(UpdateException.EXTRACT_FAILED, null);
				}
			}
		}
		return false;
	}
	
	/**
	 * Extracts the zips of the order into a new, empty extraction folder.
	 */
	static boolean extractUpdateData(UpdateOrderContext uoc, File downloadDir, File extractDir) throws Exception {
		// Emptying the folder first matters because unzip skips files that already exist. Stale
		// files from an earlier run would otherwise be kept instead of the new ones.
		cleanDirectory(extractDir);
		extractDir.mkdirs();
		return extractZips(uoc, downloadDir.getPath(), extractDir.getPath());
	}
	
	/**
	 * Follows the supersedes chain from the first detail to the newest update the order holds.
	 */
	static UpdateIdExpansionDetail findLatestUpdate(UpdateIdExpansionDetail[] details) {
		if (details == null || details.length == 0) { return null; }
		UpdateIdExpansionDetail latest = details[0];
		for (int hops = 0; hops < details.length; hops++) {
			UpdateMetaData umd = (UpdateMetaData) latest.getMetaData()[0];
			if (umd.getSuperseding() == null) { break; }
			String next = umd.getSuperseding()[0].getUpdateId();
			UpdateIdExpansionDetail found = null;
			for (UpdateIdExpansionDetail d : details) {
				// The id match ignores case, and if several details match, the last one is used.
				if (d.getUpdateId().equalsIgnoreCase(next)) { found = d; }
			}
			if (found == null) { break; }
			latest = found;
		}
		logger.debug("Latest update: " + latest.getUpdateId());
		return latest;
	}
	
	/**
	 * Downloads only the packages of the given update.
	 */
	static void disableUnwantedFiles(UpdateOrderContext uoc, String updateId) {
		for (UpdatePackage up : uoc.getUpdatePackages()) {
			up.setDownloadEnabled(updateId.equalsIgnoreCase(up.getUpdateId()));
		}
	}
	
	/**
	 * Each non-empty line of the update description is an enhancement.
	 */
	static List<String> getUpdateEnhancements(UpdateMetaData umd) {
		List<String> enhancements = new ArrayList<String>();
		if (umd.getDescription() != null) {
			// Splitting on "\n" alone still removes a trailing "\r", because each line is trimmed.
			// For example, "Fix A\r\n\n  Fix B " gives ["Fix A", "Fix B"].
			for (String line : umd.getDescription().split("\n")) {
				if (line.trim().length() > 0) { enhancements.add(line.trim()); }
			}
		}
		return enhancements;
	}
	
	/**
	 * Copies sourceDir to targetDir, leaving out the sub folder excluded (relative to sourceDir).
	 */
	static boolean copyExcludeDirectory(File sourceDir, File targetDir, String excluded) {
		File skip = new File(sourceDir, excluded);
		if (!targetDir.exists()) { targetDir.mkdirs(); }
		String[] elements = sourceDir.list();
		if (elements == null) { return false; }
		for (String element : elements) {
			File sourceChild = new File(sourceDir, element);
			File targetChild = new File(targetDir, element);
			boolean ok = true;
			// The excluded entry itself is neither copied nor created in the target.
			if (sourceChild.equals(skip)) { continue; }
			// When the excluded path lies inside this child, the child is copied recursively with
			// the rest of the path. For example, with excluded "a/b", child "src/a" is called with
			// "/b", which new File resolves to "src/a/b", so only b is left out.
			if (skip.getPath().startsWith(sourceChild.getPath() + SLASH)) {
				ok = copyExcludeDirectory(sourceChild, targetChild, skip.getPath().substring(sourceChild.getPath().length()));
			} else if (sourceChild.isDirectory()) {
				ok = copyDirectory(sourceChild, targetChild);
			} else {
				ok = copyFile(sourceChild, targetChild);
			}
			if (!ok) { return false; }
		}
		return true;
	}
	
	/**
	 * The return code is only logged. Stopping is not checked.
	 */
	static void stopTADDM(boolean wait) {
		logger.debug("Stopping TADDM, rc: " + runTADDMControl("stop", wait));
	}
	
	/**
	 * @return 1 when TADDM runs after the start, else 0
	 */
	static int startTADDM(boolean wait) {
		int rc = runTADDMControl("start", wait);
		// The status check runs only when wait is true. With wait false, a return code of 0 from
		// the backgrounded start already gives 1.
		if (rc == 0 && wait) { rc = runTADDMControl("status", wait); }
		return (rc == 0) ? 1 : 0;
	}
	
	/**
	 * Runs the control script as UpdateTADDM.TADDM_USER through su. With wait false it appends "
	 * &" to the command line and still calls execWait, and the return code of that call is
	 * returned.
	 */
	private static int runTADDMControl(String action, boolean wait) {
		String cmd = "su - " + UpdateTADDM.TADDM_USER + " -c \"" + TADDM_CONTROL_SCRIPT + " " + action + "\"";
		NativeCommand nc = new NativeCommand();
		int rc = wait ? nc.execWait(cmd) : nc.execWait(cmd + " &");
		logger.debug(cmd + " -> " + rc + ": " + nc.getCommandOutput());
		return rc;
	}
	
	static String getMCPVersion() {
		String ver = readProperty(new File(OS_RELEASE_FILE), "VERSION_ID");
		// Removes the double quotes that os-release puts around values. For example,
		// VERSION_ID="x.y" gives x.y.
		return (ver == null) ? null : ver.replace("\"", "");
	}
	
	/**
	 * baseVersion is only logged. The result is the version stored by an earlier update, or null
	 * when none has been stored.
	 */
	static String getInstalledMCPUpdateVersion(String baseVersion) {
		logger.debug("MCP base version: " + baseVersion);
		return getStoredProperty("com.ibm.servicestation.mcpVersion");
	}
	
	static String getCurrentMcpUpdateVersion() {
		return getInstalledMCPUpdateVersion(getMCPVersion());
	}
	
	static String getInstalledEfixUpdateVersion() {
		return getStoredProperty("com.ibm.servicestation.efixVersion");
	}
	
	static String getCurrentEfixUpdateVersion() {
		return getInstalledEfixUpdateVersion();
	}
	
	static String getPatchLevel() {
		return getStoredProperty(PATCH_LEVEL_PROPERTY);
	}
	
	static String getCurrentPatchLevel() {
		return getPatchLevel();
	}
	
	/**
	 * The stored full version; none stored yet: the application version and the last digit of the
	 * sensor version, as UpdateAdmin reports it.
	 */
	static String getCurrentFullApplianceVersion() {
		String ver = getStoredProperty(FULL_VERSION_PROPERTY);
		if (ver == null) {
			String sensorVer = getCurrentSensorVersion();
			ver = getCurrentApplianceVersion() + "." + sensorVer.charAt(sensorVer.length() - 1);
		}
		return ver;
	}
	
	static void storeFullApplianceVersion(String vrmf) {
		storeProperty(FULL_VERSION_PROPERTY, vrmf);
	}
	
	static boolean autoUpdateCompleted() {
		// parseBoolean treats a missing value as false, so this is false until
		// setAutoUpdateComplete(true) has been stored.
		return Boolean.parseBoolean(getStoredProperty(AUTO_UPDATE_PROPERTY));
	}
	
	static void setAutoUpdateComplete(boolean complete) {
		storeProperty(AUTO_UPDATE_PROPERTY, String.valueOf(complete));
	}
	
	static String getCurrentDB2Version() {
		// A stored version takes priority. Otherwise the db2level output is parsed, and null is
		// returned when the command fails or the output lacks the marker.
		String ver = getStoredProperty(DB2_VERSION_PROPERTY);
		if (ver == null) {
			ExecResult result = ExecCommand.runCommand("su - db2inst1 -c db2level");
			// db2level prints e.g. 'Informational tokens are "DB2 v11.5.8.0", ...'
			int index = result.isSuccess() ? result.getOutput().indexOf("\"DB2 v") : -1;
			if (index >= 0) {
				// The offset 6 skips the six characters `"DB2 v`, and the value ends at the next
				// double quote.
				ver = result.getOutput().substring(index + 6, result.getOutput().indexOf('"', index + 1));
			}
		}
		logger.debug("Current DB2 version: " + ver);
		return ver;
	}
	
	static void storeDB2Version(String version) {
		storeProperty(DB2_VERSION_PROPERTY, version);
	}
	
	/**
	 * Reads from the same sensor properties file as getCurrentSensorVersion, but there is no
	 * stored-value override and no default.
	 */
	static String getCurrentMDCVersion() {
		return readProperty(new File(getTADDMConfigPath(), SENSOR_PROP_VERS_FILE), MDC_VERSION_PROPERTY);
	}
	
	static String getCurrentWebsphereLibertyVersion() {
		return readProperty(new File(LIBERTY_VERSION_FILE), "com.ibm.websphere.productVersion");
	}
	
	/**
	 * The value of key in the properties file; null when the file or the key is missing.
	 */
	private static String readProperty(File propFile, String key) {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(propFile)) {
			props.load(in);
		} catch (IOException e) {
			// After a load failure the Properties object is still empty, so the lookup below
			// returns null.
			logger.error("Error loading " + propFile + ": " + e);
		}
		return props.getProperty(key);
	}
	
	/**
	 * The update_config.properties file in the plug-in's state location.
	 */
	private static File getUpdateConfigFile() {
		IPath path = Activator.getDefault().getStateLocation();
		return new File(path + SLASH + "update_config.properties");
	}
	
	/**
	 * Returns null when the file does not exist yet, which is the case before anything has been
	 * stored.
	 */
	private static String getStoredProperty(String key) {
		File propFile = getUpdateConfigFile();
		String value = propFile.exists() ? readProperty(propFile, key) : null;
		logger.debug(key + " = " + value);
		return value;
	}
	
	/**
	 * Keeps the other keys of the file; a null value removes the key.
	 */
	private static synchronized void storeProperty(String key, String value) {
		Properties props = new Properties();
		File propFile = getUpdateConfigFile();
		try {
			if (propFile.exists()) {
				try (FileInputStream in = new FileInputStream(propFile)) { props.load(in); }
			}
			if (value == null) { props.remove(key); } else { props.setProperty(key, value); }
			try (FileOutputStream out = new FileOutputStream(propFile)) { props.store(out, null); }
			logger.debug("Stored " + key + " = " + value);
		} catch (IOException e) {
			logger.error("Error storing " + key + ": " + e);
		}
	}
}
