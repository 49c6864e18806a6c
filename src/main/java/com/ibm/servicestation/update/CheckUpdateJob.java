/*
 * Runs one update check as a background job and records the result in the shared
 * CheckUpdateDetail. Application, sensor, DSCLI, MCP, efix and patch updates are tried in that
 * order, and the first one found stops the chain. If none of the first five was found, the
 * component information is read and SMCLI, TADDM, WebSphere Liberty, XCLI and DB2 are tried the
 * same way. The job then sets the available and failed flags, writes an audit entry and always
 * stamps the time of the last check.
 */
package com.ibm.servicestation.update;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.detail.ApplicationUpdateDetail;
import com.ibm.servicestation.update.detail.CheckUpdateDetail;
import com.ibm.servicestation.update.detail.DB2UpdateDetail;
import com.ibm.servicestation.update.detail.DSCLIUpdateDetail;
import com.ibm.servicestation.update.detail.EfixUpdateDetail;
import com.ibm.servicestation.update.detail.MCPUpdateDetail;
import com.ibm.servicestation.update.detail.PatchUpdateDetail;
import com.ibm.servicestation.update.detail.SMCLIUpdateDetail;
import com.ibm.servicestation.update.detail.SSComponentDetail;
import com.ibm.servicestation.update.detail.SensorUpdateDetail;
import com.ibm.servicestation.update.detail.TADDMUpdateDetail;
import com.ibm.servicestation.update.detail.WebsphereLibertyUpdateDetail;
import com.ibm.servicestation.update.detail.XCLIUpdateDetail;
import com.ibm.servicestation.utils.Progress;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Perform the update check.
 */
public class CheckUpdateJob extends AbstractJob {

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * The result holder shared with whoever scheduled this job. It is filled in place and is the
     * only way the outcome is reported, because run always returns OK.
     */
    private CheckUpdateDetail cud;

    /**
     * Constructor:
     */
    public CheckUpdateJob(String name, CheckUpdateDetail cud) {
        super(name);
        this.cud = cud;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.servicestation.jobs.AbstractJob#run(org.eclipse.core.runtime.
     * IProgressMonitor)
     */
    protected IStatus run(IProgressMonitor monitor) {
        boolean applicationAvailable = false;
        boolean sensorAvailable = false;
        boolean smcliAvailable = false;
        boolean taddmAvailable = false;
        boolean websphereLibertyAvailable = false;
        boolean dscliAvailable = false;
        boolean xcliAvailable = false;
        boolean mcpAvailable = false;
        boolean db2Available = false;
        boolean efixAvailable = false;
        boolean patchAvailable = false;
        SSComponentDetail sscd = null;
        IProgressMonitor progress = Progress.monitorFor(monitor);
        // The task is sized at 1000 units, but only 100 are reported as worked before done is
        // called in finally.
        progress.beginTask(getName(), 1000);
        try {
            ApplicationUpdateDetail aud = null;
            UpdateApplication ua = new UpdateApplication();
            aud = ua.checkForUpdate();
            // Each branch below runs only when every earlier check returned null, so this chain
            // stores at most one detail. For example, if the application and sensor checks return
            // null but DSCLI returns a detail, MCP, efix and patch are never queried.
            if (aud != null) {
                applicationAvailable = true;
                cud.setApplicationUpdateDetail(aud);
            } else {
                SensorUpdateDetail sud = null;
                UpdateSensors us = new UpdateSensors();
                sud = us.checkForUpdate();
                if (sud != null) {
                    sensorAvailable = true;
                    cud.setSensorUpdateDetail(sud);
                } else {
                    DSCLIUpdateDetail dud = null;
                    UpdateDSCLI dscli = new UpdateDSCLI();
                    dud = dscli.checkForUpdate();
                    if (dud != null) {
                        dscliAvailable = true;
                        cud.setDSCLIUpdateDetail(dud);
                    } else {
                        MCPUpdateDetail mcud = null;
                        UpdateMCP mcp = new UpdateMCP();
                        mcud = mcp.checkForUpdate();
                        if (mcud != null) {
                            mcpAvailable = true;
                            cud.setMCPUpdateDetail(mcud);
                        } else {
                            EfixUpdateDetail efixud = null;
                            UpdateEfix efix = new UpdateEfix();
                            efixud = efix.checkForUpdate();
                            if (efixud != null) {
                                efixAvailable = true;
                                cud.setEfixUpdateDetail(efixud);
                            } else {
                                PatchUpdateDetail patchud = null;
                                UpdatePatch patch = new UpdatePatch();
                                patchud = patch.checkForUpdate();
                                if (patchud != null) {
                                    patchAvailable = true;
                                    cud.setPatchUpdateDetail(patchud);
                                }
                            }
                        }
                    }
                }
            }

            // The patch flag is not part of this condition, so the component checks still run when
            // only a patch was found. In that case cud can hold both a patch detail and one
            // component detail.
            if (!applicationAvailable && !sensorAvailable && !dscliAvailable && !mcpAvailable && !efixAvailable) {
                // check for componentID
                UpdateComponent uc = new UpdateComponent();
                // A null result skips every component check below, because each of them also tests
                // sscd for null.
                sscd = uc.getComponentInformation();

                if (sscd != null) {
                    SMCLIUpdateDetail smud = null;
                    UpdateSMCLI usm = new UpdateSMCLI();
                    smud = usm.checkForUpdate(sscd);
                    if (smud != null) {
                        smcliAvailable = true;
                        cud.setSMCLIUpdateDetail(smud);
                    }
                }

                // Each later component check is guarded by all earlier component flags, so the
                // order SMCLI, TADDM, WebSphere Liberty, XCLI, DB2 sets priority and at most one
                // component detail is stored.
                if (!smcliAvailable && sscd != null) {
                    TADDMUpdateDetail tud = null;
                    UpdateTADDM ut = new UpdateTADDM();
                    tud = ut.checkForUpdate(sscd);
                    if (tud != null) {
                        taddmAvailable = true;
                        cud.setTADDMUpdateDetail(tud);
                    }
                }

                if (!smcliAvailable && !taddmAvailable && sscd != null) {
                    WebsphereLibertyUpdateDetail wud = null;
                    UpdateWebsphereLiberty uws = new UpdateWebsphereLiberty();
                    wud = uws.checkForUpdate(sscd);
                    if (wud != null) {
                        websphereLibertyAvailable = true;
                        cud.setWebsphereLibertyUpdateDetail(wud);
                    }
                }

                if (!smcliAvailable && !taddmAvailable && !websphereLibertyAvailable && sscd != null) {
                    XCLIUpdateDetail xud = null;
                    UpdateXCLI ux = new UpdateXCLI();
                    xud = ux.checkForUpdate(sscd);
                    if (xud != null) {
                        xcliAvailable = true;
                        cud.setXCLIUpdateDetail(xud);
                    }
                }

                if (!smcliAvailable && !taddmAvailable && !websphereLibertyAvailable && !xcliAvailable && sscd != null) {
                    UpdateDB2 udb2 = new UpdateDB2();
                    DB2UpdateDetail db2ud = udb2.checkForUpdate(sscd);
                    if (db2ud != null) {
                        db2Available = true;
                        cud.setDB2UpdateDetail(db2ud);
                    }
                }
            }
            // Cleared only after every check has finished without throwing. If an exception is
            // thrown, the catch block sets it to true instead.
            cud.setUpdateCheckFailed(false);
            // The update is marked unavailable only when all eleven flags are false; any single
            // hit from either chain marks it available.
            if (!applicationAvailable && !sensorAvailable && !smcliAvailable && !taddmAvailable && !websphereLibertyAvailable && !dscliAvailable
                    && !xcliAvailable && !mcpAvailable && !db2Available && !efixAvailable && !patchAvailable) {
                cud.setUpdateAvailable(false);
                AuditLog.instance().log(
                        IStatus.OK,
                        "labelAuditUpdateCheckNoneAvailable", new Object[0]);
            } else {
                cud.setUpdateAvailable(true);
                AuditLog.instance().log(
                        IStatus.OK,
                        "labelAuditUpdateCheckAvailable", new Object[0]);
            }

            logger.debug("CheckUpdateJob - updates available:" + "\n  application \t: " + applicationAvailable
                    + "\n  sensor      \t: " + sensorAvailable + "\n  SMCLI       \t: " + smcliAvailable + "\n  TADDM       \t: " + taddmAvailable
                    + "\n  WEBSPHERELiberty: " + websphereLibertyAvailable + "\n  DSCLI       \t: " + dscliAvailable + "\n  XCLI        \t: "
                    + xcliAvailable + "\n  MCP         \t: " + mcpAvailable + "\n  DB2         \t: " + db2Available + "\n  Efix        \t: "
                    + efixAvailable + "\n  Patch       \t: " + patchAvailable);

            progress.worked(100);
        } catch (Exception e) {
            logger.error("CheckUpdateJob failed for application: ", e);

            // The message is a label key like those passed to AuditLog elsewhere in this job, not
            // display text.
            IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "labelAuditUpdateCheckFailed", e);
            AuditLogRecord rec = new AuditLogRecord(status);
            // If getECCError returns a status for this exception, it is attached as a child record
            // so the audit entry carries both the generic failure and the specific error.
            IStatus error = UpdateHelpers.getECCError(e);
            if (error != null)
                rec.addChild(new AuditLogRecord(error));
            AuditLog.instance().log(rec);
            cud.setUpdateCheckFailed(true);
        } finally {
            progress.done();
            // Runs on both success and failure, so the time of the last check moves forward even
            // when the check failed.
            cud.setLastUpdateCheck(Calendar.getInstance());
        }
        // Returns OK even after a caught failure; callers must read cud's failed flag to tell the
        // two apart.
        return Status.OK_STATUS;
    }
}
