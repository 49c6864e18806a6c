/*
 * Runs the appliance update pass as a background job: it takes the CheckUpdateDetail from its
 * UpdateAdmin family and hands that one object to each updater in a fixed order (application, then
 * the five component updaters when component information is available, sensors, DSCLI, MCP, Efix
 * and finally the patch). Each updater runs in its own try block, so a failure is logged, audited
 * and flagged while the rest still run. After the installs it compares the current appliance
 * version with the one read from the component information. It installs a patch only if those
 * versions agree, then decides whether to store the new version and start a restart job.
 */
package com.ibm.servicestation.update;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.detail.CheckUpdateDetail;
import com.ibm.servicestation.update.detail.SSComponentDetail;
import com.ibm.servicestation.utils.Progress;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;


/**
 * This is a job to perform the download and installation of updates.
 * 
 */

public class UpdateJob extends AbstractJob {

	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	
	/**
	 * The name becomes the task name given to the progress monitor when run starts.
	 */
	public UpdateJob(String name) {
		super(name);
	}

	/**
	 * Always returns OK_STATUS, even when updaters failed, so failures show only in the log and in
	 * audit records. Exceptions thrown outside the per-updater try blocks, such as from the family
	 * cast or version parsing, end run before any restart is started.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		logger.info("UpdateJob run started.");

		// Each flag is set only from an updater's return value, so it stays false when that
		// updater throws; together the flags decide restart and version storage at the end.
		boolean appInstallationPrepared = false;
		boolean sensorInstalled = false;
		boolean smcliInstalled = false;
		boolean taddmInstalled = false;
		boolean webspherelibertyInstalled = false;
		boolean mcpInstalled = false;
		boolean dscliInstalled = false;
		boolean xcliInstalled = false;
		boolean db2Installed  = false;
		boolean efixInstalled  = false;
		boolean patchInstalled  = false;
		// Set by every catch block; a single failure stops the new appliance version from being
		// stored, and an appliance failure record is written instead.
		boolean anyUpdateFailure = false;
		// Stays null when component information is missing or failed to load; the version
		// comparison below then reuses the current version and reports no change.
		String tsaComponentsVRMF = null;		
		
		IProgressMonitor progress = Progress.monitorFor(monitor);
		// Each updater that returns without throwing reports 100 units, whether or not it
		// installed anything.
		progress.beginTask(this.getName(), 1000);

		// The job's family must be an UpdateAdmin; this cast sits outside any try block, so any
		// other family ends run before an update starts.
		UpdateAdmin updateAdmin = 
				(UpdateAdmin)this.getFamily();
		// This same detail object goes to every updater, which use it for status messages.
		CheckUpdateDetail cud = updateAdmin.getCheckUpdateDetail();

		// Install updated application files
		try {
			UpdateApplication um = new UpdateApplication();

			// True means the application update was downloaded and prepared; the success record
			// carries the prepared version.
			appInstallationPrepared = um.downloadAndPrepareUpdate(cud);
			logger.debug("UpdateApplication.downloadAndPrepareUpdate() returned: "
										+appInstallationPrepared+".");
			progress.worked(100);
			
			if(appInstallationPrepared){
				// A null exception makes logAuditRecord write an OK record.
				logAuditRecord(null,
								"labelAuditUpdateInstallAppSuccess", 
								um.getJustPreparedInstallationVersion());
			}
		} catch (Exception e) {
			logger.error("UpdateJob failed for application: ", e);
			logAuditRecord(e,
							"labelAuditUpdateInstallAppFailed", null);

			anyUpdateFailure = true;
		}

		// Check for update to SS component packages
		SSComponentDetail sscd = null;
		try {
			UpdateComponent uc = new UpdateComponent();
			// A null result or an exception here leaves sscd null, and the five component updaters
			// below are then skipped.
			sscd = uc.getComponentInformation();
			// Save TSA version from SScomponents.xml for after the components are installed.
			if (sscd != null) {
					tsaComponentsVRMF = sscd.getVRM();
					logger.debug("VRMF from SScomponents.xml: "+tsaComponentsVRMF);
			}
		} catch (Exception e) {
			logger.error("UpdateJob failed for SS component update: ", e);
			anyUpdateFailure = true;
		}
		// Install TADDM, WebSphere Liberty, SMCLI, XCLI and DB2 updates
		if (sscd != null) {

			// Each component updater receives both the component information and the shared
			// detail.
			try {
				UpdateTADDM utm = new UpdateTADDM();

				taddmInstalled = utm.downloadAndInstallUpdate(sscd, cud);
				logger.debug("UpdateTADDM downloadAndInstallUpdate() returned: "
											+taddmInstalled, null);
				progress.worked(100);
				if(taddmInstalled){
					logAuditRecord(null,
							"labelAuditUpdateInstallTaddmSuccess", 
							utm.getJustIntalledVersion());
				}
			} catch (Exception e) {
				logger.error("UpdateJob failed for TADDM: ", e);
				logAuditRecord(e,
						"labelAuditUpdateInstallTaddmFailed", null);
				anyUpdateFailure = true;
			}

			try {
				UpdateWebsphereLiberty uwm = new UpdateWebsphereLiberty();

				webspherelibertyInstalled = uwm.downloadAndInstallUpdate(sscd, cud);
				logger.debug("UpdateWebsphereLiberty downloadAndInstallUpdate() returned: "
											+webspherelibertyInstalled,null);
				progress.worked(100);
				if(webspherelibertyInstalled){
					logAuditRecord(null,
									"labelAuditUpdateInstallWebsphereSuccess", 
									uwm.getJustIntalledVersion());
				}
			} catch (Exception e) {
				logger.error("UpdateJob failed for WEBSPHERE Liberty: ", e);
				logAuditRecord(e,
								"labelAuditUpdateInstallWebsphereFailed", null);
				anyUpdateFailure = true;
			}

			try {
				UpdateSMCLI usm = new UpdateSMCLI();

				smcliInstalled = usm.downloadAndInstallUpdate(sscd, cud);
				logger.debug("UpdateSMCLI downloadAndInstallUpdate() returned: "
											+smcliInstalled,null);
				progress.worked(100);
				if(smcliInstalled){
					logAuditRecord(null,
									"labelAuditUpdateInstallSmcliSuccess", 
									usm.getJustIntalledVersion());
				}
			} catch (Exception e) {
				logger.error("UpdateJob failed for SMCLI: ", e);
				logAuditRecord(e,
								"labelAuditUpdateInstallSmcliFailed", null);
				anyUpdateFailure = true;
			}

			
			try {
				UpdateXCLI ux = new UpdateXCLI();

				xcliInstalled = ux.downloadAndInstallUpdate(sscd, cud);
				logger.debug("UpdateXCLI downloadAndInstallUpdate() returned: "
											+xcliInstalled,null);
				progress.worked(100);
				if(xcliInstalled){
					logAuditRecord(null,
									"labelAuditUpdateInstallXcliSuccess", 
									ux.getJustIntalledVersion());
				}
			} catch (Exception e) {
				logger.error("UpdateJob failed for XCLI: ", e);
				logAuditRecord(e,
								"labelAuditUpdateInstallXcliFailed", null);
				anyUpdateFailure = true;
			}

			
			try {
				UpdateDB2 udb2 = new UpdateDB2();

				db2Installed = udb2.downloadAndInstallUpdate(sscd, cud);
				logger.debug("UpdateDB2 downloadAndInstallUpdate() returned: "
											+db2Installed,null);
				progress.worked(100);
				if(db2Installed){
					logAuditRecord(null,
									"labelAuditUpdateInstallDb2Success", 
									udb2.getJustIntalledVersion());
				}
			} catch (Exception e) {
				logger.error("UpdateJob failed for DB2: ", e);
				logAuditRecord(e,
								"labelAuditUpdateInstallDb2Failed", null);
				anyUpdateFailure = true;
			}
			
			
		}
				
		// Install updated sensors
		try {
			// Sensors, DSCLI, MCP, Efix and the patch run whether or not component information was
			// loaded.
			UpdateSensors us = new UpdateSensors();

			sensorInstalled = us.downloadAndInstallUpdate(cud);
			logger.debug("UpdateSensors downloadAndInstallUpdate() returned: "
											+sensorInstalled,null);
			progress.worked(100);
			if(sensorInstalled){
				logAuditRecord(null,
							  "labelAuditUpdateInstallSensorSuccess", 
							  us.getJustIntalledVersion());
			}
		} catch (Exception e) {
			logger.error("UpdateJob failed for sensors: ", e);
			logAuditRecord(e,
							"labelAuditUpdateInstallSensorFailed", null);
			anyUpdateFailure = true;
		}

		// Install updated DSCLI
		try {
			UpdateDSCLI dscli = new UpdateDSCLI();
			
			dscliInstalled = dscli.downloadAndInstallUpdate(cud);
			logger.debug("UpdateDSCLI downloadAndInstallUpdate() returned: "
											+dscliInstalled,null);
			progress.worked(100);
			if(dscliInstalled){
				logAuditRecord(null,
							  "labelAuditUpdateInstallDscliSuccess", 
							  dscli.getJustIntalledVersion());
			}
		} catch (Exception e) {
			logger.error("UpdateJob failed for DSCLI: ", e);
			logAuditRecord(e,
							"labelAuditUpdateInstallDscliFailed", null);
			anyUpdateFailure = true;
		}

		// Install new MCP
		try {
			UpdateMCP upmcp = new UpdateMCP();
			
			mcpInstalled = upmcp.downloadAndInstallUpdate(cud);
			logger.debug("UpdateMCP downloadAndInstallUpdate() returned: "
											+mcpInstalled,null);
			progress.worked(100);
			if(mcpInstalled){
				// MCP, Efix and patch results go to AuditLog directly instead of through
				// logAuditRecord, so their failure records carry no exception and no child error.
				AuditLog
				.instance()
				.log(
						IStatus.OK,
						"labelAuditUpdateInstallMcpSuccess",
						new Object[] { upmcp.getJustIntalledVersion() });
			}
		} catch (Exception e) {
			logger.error("UpdateJob failed for MCP: ", e);
			AuditLog
			.instance()
			.log(
					IStatus.ERROR,
					"labelAuditUpdateInstallMcpFailed",
					new Object[] {});

			anyUpdateFailure = true;
		}

		// Install new Efix
		try {
			UpdateEfix upefix = new UpdateEfix();
			
			efixInstalled = upefix.downloadAndInstallUpdate(cud);
			logger.debug("UpdateEfix downloadAndInstallUpdate() returned: "
											+efixInstalled,null);
			progress.worked(100);
			if(efixInstalled){
				AuditLog
				.instance()
				.log(
						IStatus.OK,
						"labelAuditUpdateInstallEfixSuccess",
						new Object[] { upefix.getJustIntalledVersion() });
			}
		} catch (Exception e) {
			logger.error("UpdateJob failed for Efix: ", e);
			AuditLog
			.instance()
			.log(
					IStatus.ERROR,
					"labelAuditUpdateInstallEfixFailed",
					new Object[] {});

			anyUpdateFailure = true;
		}

		// Compare current and new VRM
		
		String currentVRMF = UpdateHelpers.getCurrentFullApplianceVersion();
		boolean VRMchanged = false;

		// split up version numbers
		org.osgi.framework.Version ver1 = new org.osgi.framework.Version(currentVRMF);
		int v1 = ver1.getMajor();
		int r1 = ver1.getMinor();
		int m1 = ver1.getMicro();
		// Without a component update the VRM stays as it is.
		org.osgi.framework.Version ver2 = new org.osgi.framework.Version(tsaComponentsVRMF != null ? tsaComponentsVRMF : currentVRMF);
		int v2 = ver2.getMajor();
		int r2 = ver2.getMinor();
		int m2 = ver2.getMicro();
		
		logger.debug("Current VRM: " 
				+v1+"."+r1+"."+m1
				+" New VRM: "
				+v2+"."+r2+"."+m2);
		
		// For example, current 2.11.0 and new 2.12.0 differ in minor, so VRMchanged becomes true
		// and the patch step is skipped.
		if ( (r1 != r2) || (v1 != v2) || (m1 != m2) ) {
			logger.debug("VRM is changing...");
			VRMchanged = true;
		}
		
		// Install updated Patch (make sure we're not upgrading VRM in same call)
		if (! VRMchanged) {
			// The patch is tried only when the appliance version stays the same, so a patch never
			// runs in the same pass as a version change.
			try {
				UpdatePatch patch = new UpdatePatch();
				
				patchInstalled = patch.downloadAndInstallUpdate(cud);
				logger.debug("UpdatePatch downloadAndInstallUpdate() returned: "
												+patchInstalled,null);
				progress.worked(100);
				if(patchInstalled){
					AuditLog
					.instance()
					.log(
							IStatus.OK,
							"labelAuditUpdateInstallPatchSuccess",
							new Object[] { patch.getJustIntalledVersion() });
				}
			} catch (Exception e) {
				logger.error("UpdateJob failed for Patch: ", e);
				AuditLog
				.instance()
				.log(
						IStatus.ERROR,
						"labelAuditUpdateInstallPatchFailed",
						new Object[] {});
	
				anyUpdateFailure = true;
			}
		} else {
			logger.debug("Skipping patch install because VRM is changing");
		}
		
		// Only when the initiator equals System Auto, ignoring case, is the auto update marked
		// complete; a null initiator skips this.
		if((this.getInitiator() != null && this.getInitiator().equalsIgnoreCase("System Auto"))){
			UpdateHelpers.setAutoUpdateComplete(true);
		}

		progress.done();

		logger.debug("UpdateJob run results:\n"
				+"  appInstallationPrepared . . : " + appInstallationPrepared+"\n"
				+"  sensorInstalled . . . . . . : " + sensorInstalled        +"\n"
				+"  SMcliInstalled  . . . . . . : " + smcliInstalled         +"\n"
				+"  TADDMInstalled  . . . . . . : " + taddmInstalled         +"\n"
				+"  MCPInstalled  . . . . . . . : " + mcpInstalled           +"\n"
				+"  DSCLIinstalled  . . . . . . : " + dscliInstalled		 +"\n"
				+"  XCLIinstalled . . . . . . . : " + xcliInstalled 		 +"\n"
				+"  DB2installed  . . . . . . . : " + db2Installed 			 +"\n"
				+"  Efixinstalled . . . . . . . : " + efixInstalled          +"\n"
				+"  Patchinstalled . . . . . . . : " + patchInstalled);
				
		// The patch flag is left out of this test. If nothing else installed, a restart starts
		// only when the patch installed, and no version is stored; if nothing installed at all,
		// the job ends without a restart.
		if (! (appInstallationPrepared || taddmInstalled || webspherelibertyInstalled || sensorInstalled
				|| smcliInstalled || dscliInstalled || xcliInstalled || mcpInstalled || db2Installed || efixInstalled)) {
			
			if (patchInstalled) {
				UpdateHelpers.startRestartJob(this);
			}
			
		} else {

			// Store possibly new appliance VRMF
			if ((tsaComponentsVRMF != null) && (! anyUpdateFailure)) {
				// The component version is stored only if it was read and no updater failed. With
				// a failure, an error record is written instead; with no component version and no
				// failure, nothing is stored.
				logger.debug("Storing TSA (+components) VRMF: "+tsaComponentsVRMF);
				UpdateHelpers.storeFullApplianceVersion(tsaComponentsVRMF);
				AuditLog
				.instance()
				.log(
						IStatus.OK,
						"labelAuditUpdateInstallApplianceSuccess",
						new Object[] { tsaComponentsVRMF});				
			} else if(anyUpdateFailure) {
				AuditLog
				.instance()
				.log(
						IStatus.ERROR,
						"labelAuditUpdateInstallApplianceFailed",
						new Object[] { tsaComponentsVRMF});				
			}
			
			if (VRMchanged) {
				UpdatePatch.storeVersion("0.0.0.0");
			}
			
			// Initiate restart
			UpdateHelpers.startRestartJob(this);
		}

		logger.info("UpdateJob run finished.");
		return Status.OK_STATUS;
	}
	

	/**
	 * With a null e, writes an OK record whose only argument is messageText. Otherwise it builds
	 * an ERROR status with the label as its message and e as its cause, ignores messageText, and
	 * adds the UpdateHelpers.getECCError result as a child record when that is not null.
	 */
	private static void logAuditRecord(Exception e, String label, String messageText) {
		if(e==null){
			AuditLog
					.instance()
					.log(
							IStatus.OK,
							label,
							new Object[] { messageText });		
		}else{
			IStatus status =
					new Status(
							Status.ERROR,
							"com.ibm.servicestation.update.lwi", 
							label, 
							e);
			AuditLogRecord rec = new AuditLogRecord(status);
			IStatus error = UpdateHelpers.getECCError(e);
			if (error != null) {
				rec.addChild(new AuditLogRecord(error));
			}
			AuditLog
					.instance()
					.log(
							rec);
		}
	}

}
