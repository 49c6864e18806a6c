/*
 * Probes for available updates in a fixed priority order and records the outcome in the
 * CheckUpdateDetail handed to the constructor. The application is checked first, then the sensor,
 * then DSCLI. Only if none of these has an update does the job read the installed-component
 * information and check SMCLI, TADDM and XCLI in turn against it. Each check runs only when every
 * earlier one found nothing. On success it sets the availability flag and writes an audit entry.
 * On any exception it audit-logs an error record and marks the check as failed.
 */
package com.ibm.servicestation.update.lwi;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Progress;

import java.util.Calendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Detects whether an update is available
 */
public class CheckUpdateJob extends AbstractJob {
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
    private static Log logger    = Log.getLog(CheckUpdateJob.class);
    
    /**
     * Result object shared with the caller and reused across runs; the caller reads it once the
     * job has finished.
     */
    private CheckUpdateDetail cud;
    
    /**
     * @param name name of the job
     * @param cud 
     */
	public CheckUpdateJob(String name, CheckUpdateDetail cud) {
		super(name);
        this.cud = cud;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
        IProgressMonitor progress = Progress.monitorFor(monitor);
        progress.beginTask(getName(), 1000);
        
        // These flags gate the later checks and together decide the overall availability flag.
        boolean applicationAvailable = false;
        boolean sensorAvailable = false;
        boolean smcliAvailable = false;
        boolean taddmAvailable = false;
        boolean dscliAvailable = false;
        boolean xcliAvailable = false;
        
        // check for updates
        try {
        	// clear the details found by an earlier run
        	cud.setApplicationUpdateDetail(null);
        	cud.setSensorUpdateDetail(null);
        	cud.setDSCLIUpdateDetail(null);
        	cud.setSMCLIUpdateDetail(null);
        	cud.setTADDMUpdateDetail(null);
        	cud.setXCLIUpdateDetail(null);
        	// first, Application
        	UpdateApplication ua = new UpdateApplication();
        	// A null result means no application update; a non-null one means the sensor and DSCLI
        	// checks are skipped.
        	ApplicationUpdateDetail aud = ua.checkForUpdate();   	
        	if (aud != null)
        	{
        		applicationAvailable = true;
        		cud.setApplicationUpdateDetail(aud);
        	}
        	else
        	{
            	// next, Sensor
	        	UpdateSensors us = new UpdateSensors();
	        	SensorUpdateDetail sud = us.checkForUpdate();   	
	        	if (sud != null)
	        	{
	        		sensorAvailable = true;
	        		cud.setSensorUpdateDetail(sud);
	        	}
	        	else
	        	{
	        		// next, DSCLI
	        		UpdateDSCLI dscli = new UpdateDSCLI();
	        		DSCLIUpdateDetail dud = dscli.checkForUpdate();
	        		if (dud != null)
	        		{
	        			dscliAvailable = true;
	        			cud.setDSCLIUpdateDetail(dud);
	        		}
	        	}
        	}
        	
        	// Component checks run only when the first three found nothing. For example, if the
        	// sensor check returned a detail, sensorAvailable is true and the component
        	// information is never fetched.
        	if ((applicationAvailable == false) && (sensorAvailable == false) && (dscliAvailable == false))
        	{
        		// get information about which components are installed
            	UpdateComponent uc = new UpdateComponent();
            	SSComponentDetail sscd = uc.getComponentInformation();
            	
            	// When the component information is null, none of the SMCLI, TADDM or XCLI checks
            	// run, and the run ends as "no update" rather than as a failure.
            	if (sscd != null)
            	{	
            		// next, SMCLI
                	UpdateSMCLI usm = new UpdateSMCLI();
                	SMCLIUpdateDetail smud = usm.checkForUpdate(sscd);
                	if (smud != null)
                	{
                		smcliAvailable = true;
                		cud.setSMCLIUpdateDetail(smud);
                	}
            	}
            	if ((smcliAvailable == false) && (sscd != null))
            	{
            		// next, TADDM
                	UpdateTADDM ut = new UpdateTADDM();
                	TADDMUpdateDetail tud = ut.checkForUpdate(sscd);
                	if (tud != null)
                	{
                		taddmAvailable = true;
                		cud.setTADDMUpdateDetail(tud);
                	}
            	}
            	// XCLI is checked only when neither SMCLI nor TADDM produced a detail.
            	if ((smcliAvailable == false) && (taddmAvailable == false) && (sscd != null))
            	{
            		// next, XCLI
                	UpdateXCLI ux = new UpdateXCLI();
                	XCLIUpdateDetail xud = ux.checkForUpdate(sscd);
                	if (xud != null)
                	{
                		xcliAvailable = true;
                		cud.setXCLIUpdateDetail(xud);
                	}
            	}
        	}
        	
        	// Clearing the flag here lets a successful run overwrite a failure recorded by an
        	// earlier run.
        	cud.setUpdateCheckFailed(false);         
        	// All six flags false means no update; otherwise exactly one of them is true.
        	if ((applicationAvailable == false) && (sensorAvailable == false) && (smcliAvailable == false) &&
        		(taddmAvailable == false) && (dscliAvailable == false) && (xcliAvailable == false))
        	{
        		//no updates available
        		cud.setUpdateAvailable(false);
				AuditLog.instance().log(IStatus.OK, "update_check_none_available", new Object[0]); //$NON-NLS-1$	
        	}
        	else
        	{
        		cud.setUpdateAvailable(true);
				AuditLog.instance().log(IStatus.OK, "update_check_available", new Object[0]); //$NON-NLS-1$	
        	}
        	
        	// log the details
          	logger.debug("CheckUpdateJob - application update available: " + applicationAvailable, null);
          	logger.debug("CheckUpdateJob - sensor update available: " + sensorAvailable, null);
          	logger.debug("CheckUpdateJob - SMCLI update available: " + smcliAvailable, null);
          	logger.debug("CheckUpdateJob - TADDM update available: " + taddmAvailable, null);
          	logger.debug("CheckUpdateJob - DSCLI update available: " + dscliAvailable, null);
          	logger.debug("CheckUpdateJob - XCLI update available: " + xcliAvailable, null);

          	progress.worked(100);
        } 
        catch (Exception e) {
            logger.error("CheckUpdateJob failed for application: ", e); //$NON-NLS-1$
			// The top-level error record can carry an extra ECC-derived status as a child when
			// UpdateHelpers extracts one from the exception.
			IStatus status = new Status(IStatus.ERROR, "com.ibm.servicestation.update.lwi", "update_check_failed", e);
			AuditLogRecord rec = new AuditLogRecord(status); 
			IStatus error = UpdateHelpers.getECCError(e);
			if (error != null)
				rec.addChild(new AuditLogRecord(error)); 
			AuditLog.instance().log(rec);
			// The availability flag is not changed on this path, so it can still hold the value
			// from an earlier run.
			cud.setUpdateCheckFailed(true); 
        } 
        finally {
            progress.done();
            // Running in finally stamps the check time after both successful and failed runs.
            cud.setLastUpdateCheck(Calendar.getInstance());
        }
        
		// The job reports OK even when the check failed, so callers must inspect
		// getUpdateCheckFailed() instead of this status.
		return Status.OK_STATUS;
	}
}
