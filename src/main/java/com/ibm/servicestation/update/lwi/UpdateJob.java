/*
 * Runs one background job that installs the available updates in a fixed order, and wraps each
 * install step in its own try so that a failure does not stop the later steps. The application
 * update runs first; if it installs, the TADDM, SMCLI, XCLI and DSCLI steps are skipped, while the
 * sensor step always runs. Every step reads the same CheckUpdateDetail, which is taken from the
 * job family. Each success or failure is written to the audit log through logAuditRecord, and if
 * any install succeeds a restart job is scheduled.
 */
package com.ibm.servicestation.update.lwi;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UpdateJob extends AbstractJob {

	private static final String COPYRIGHT =
		     "Example Corp Confidential\n" +
		     "Service Station Version 1 Release 1\n" +
		     "(C) Copyright Example Corp. 2011";


	private static Log logger = Log.getLog(UpdateJob.class);

	public UpdateJob(String name) {
		super(name);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		boolean applicationInstalled= false;
		boolean sensorInstalled= false;
		boolean SMCLIInstalled= false;
		boolean TADDMInstalled = false;
		boolean MCPInstalled = false;
		boolean DSCLIInstalled = false;
		boolean XCLIInstalled = false;

		monitor = Progress.monitorFor(monitor);
		// Each install step that completes adds 100 of the 1000 units. A step that throws adds
		// nothing, so the bar can end well short of full.
		monitor.beginTask(getName(), 1000);

		// getFamily must return an UpdateAdmin. The cast is outside every try, so any other family
		// ends the job with a ClassCastException before anything is installed.
		UpdateAdmin updateAdmin = (UpdateAdmin) getFamily();

		CheckUpdateDetail cud = updateAdmin.getCheckUpdateDetail();

		try {

			UpdateApplication um = new UpdateApplication();
			applicationInstalled = um.downloadAndInstallUpdate(cud);
			logger.debug("UpdateApplication downloadAndInstallUpdate() - " + applicationInstalled, null);
			monitor.worked(100);

			// The success record carries the version the updater just installed as its single
			// message argument.
			if (applicationInstalled) logAuditRecord(null, "update_install_app_success", um.getJustIntalledVersion());

		} catch (Exception e) {

			logger.error("UpdateJob failed for application: ", e);
			logAuditRecord(e, "update_install_app_failed", null);
		}

		if (!applicationInstalled) {

			// We only update ss components if the application was not an update

			SSComponentDetail sscd = null;

			try {
				UpdateComponent uc = new UpdateComponent();
				sscd = uc.getComponentInformation();
			} catch (Exception e) {
				logger.error("UpdateJob failed for SS component update: ", e);
			}

			// If reading the component information threw or returned null, all three component
			// steps are skipped. That case gets only the error log line and no audit record.
			if (sscd != null) {

				try {

					UpdateTADDM utm = new UpdateTADDM();
					TADDMInstalled = utm.downloadAndInstallUpdate(sscd, cud);
					logger
							.debug("UpdateTADDM downloadAndInstallUpdate() - "
									+ TADDMInstalled, null);
					monitor.worked(100);

					if (TADDMInstalled) logAuditRecord(null, "update_install_taddm_success", utm.getJustIntalledVersion());

				} catch (Exception e) {

					logger.error("UpdateJob failed for TADDM: ", e);
					logAuditRecord(e, "update_install_taddm_failed", null);

				}

				try {

					UpdateSMCLI usm = new UpdateSMCLI();
					SMCLIInstalled = usm.downloadAndInstallUpdate(sscd, cud);
					logger.debug(
							"UpdateSMCLI downloadAndInstallUpdate() - "
									+ SMCLIInstalled, null);
					monitor.worked(100);

					if (SMCLIInstalled) logAuditRecord(null, "update_install_smcli_success", usm.getJustIntalledVersion());

				} catch (Exception e) {

					logger.error("UpdateJob failed for SMCLI: ", e);
					logAuditRecord(e, "update_install_smcli_failed", null);

				}

				try {

					UpdateXCLI ux = new UpdateXCLI();
					XCLIInstalled = ux.downloadAndInstallUpdate(sscd, cud);
					logger.debug(
							"UpdateXCLI downloadAndInstallUpdate() - "
							+ XCLIInstalled, null);
					monitor.worked(100);

					if (XCLIInstalled) logAuditRecord(null, "update_install_xcli_success", ux.getJustIntalledVersion());

				} catch (Exception e) {

					logger.error("UpdateJob failed for XCLI: ", e);
					logAuditRecord(e, "update_install_xcli_failed", null);

				}

			}
		}

		// This step is outside both applicationInstalled checks, so sensors are updated whether or
		// not the application update installed.
		try {
			UpdateSensors us = new UpdateSensors();
			sensorInstalled = us.downloadAndInstallUpdate(cud);
			logger.debug(
					"UpdateSensors downloadAndInstallUpdate() - "
							+ sensorInstalled, null);
			monitor.worked(100);

			if (sensorInstalled) logAuditRecord(null, "update_install_sensor_success", us.getJustIntalledVersion());

		} catch (Exception e) {

			logger.error("UpdateJob failed for sensors: ", e);
			logAuditRecord(e, "update_install_sensor_failed", null);
		}

		if (!applicationInstalled) {

			// We don't update DS CLI if application updated

			try {

				UpdateDSCLI dscli = new UpdateDSCLI();
				DSCLIInstalled = dscli.downloadAndInstallUpdate(cud);
				logger.debug(
						"UpdateDSCLI downloadAndInstallUpdate() - "
								+ DSCLIInstalled, null);
				monitor.worked(100);

				if (DSCLIInstalled) logAuditRecord(null, "update_install_dscli_success", dscli.getJustIntalledVersion());

			} catch (Exception e) {

				logger.error("UpdateJob failed for DSCLI: ", e);
				logAuditRecord(e, "update_install_dscli_failed", null);

			}

		}

		monitor.done();

		logger.debug("applicationInstalled=" + applicationInstalled
				+ " sensorInstalled=" + sensorInstalled + " SMcliInstalled="
				+ SMCLIInstalled + " TADDMInstalled=" + TADDMInstalled
				+ " MCPInstalled=" + MCPInstalled + " DSCLIinstalled="
				+ DSCLIInstalled + " XCLIinstalled=" + XCLIInstalled);

		if (applicationInstalled || TADDMInstalled || sensorInstalled
				|| SMCLIInstalled || DSCLIInstalled || XCLIInstalled) {

			// An update was installed, so schedule the restart job.

			UpdateHelpers.startRestartJob(this);

		}

		// OK is returned even when every step failed. Failures show up only in the log and the
		// audit records.
		return Status.OK_STATUS;
	}

	/**
	 * Format the audit rec and log it.
	 *
	 * @param e the failure, or null on success
	 * @param auditMsg the audit message key
	 * @param messageText the message argument used on success
	 */
	private static void logAuditRecord(Exception e, String auditMsg, String messageText) {

		// A null exception selects the success path, which logs the key at OK level with
		// messageText as its only argument.
		if (e == null) {

			AuditLog.instance().log(IStatus.OK, auditMsg, new Object[] {messageText});

		} else {

			// On failure messageText is ignored. The exception is wrapped in an ERROR status,
			// keyed by auditMsg, under this package's plug-in id. If UpdateHelpers can pull an ECC
			// error status out of the exception, that status is attached as a child record, so
			// both appear in one audit entry.
			IStatus rc = new Status(IStatus.ERROR,"com.ibm.servicestation.update.lwi",auditMsg,e);
			AuditLogRecord rec = new AuditLogRecord(rc);
			IStatus ee = UpdateHelpers.getECCError(e);
			if (ee != null) rec.addChild(new AuditLogRecord(ee));
			AuditLog.instance().log(rec);

		}
	}

}
