package com.ibm.servicestation.update.lwi;

import com.ibm.lwi.deployment.services.IFeatureServices;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.MutexLock;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.IUpdateAdmin;
import com.ibm.servicestation.update.UpdateInfo;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

/**
 * The update admin component is responsible for orchestrating and handling product updates to this
 * Service Station instance.
 * 
 * @see com.ibm.servicestation.update.IUpdateAdmin
 */
public class UpdateAdmin implements IUpdateAdmin, IHealthProvider, IHealthConstants, IJobConstants {

    private static final String COPYRIGHT = "Example Corp Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Corp. 2011";
    private static Log logger = Log.getLog(UpdateAdmin.class);
    // Set when the service is activated; checked by checkAlive().
    private boolean alive;
    /**
     * Holds every job scheduled by this service. The listeners add a job when it is scheduled and
     * remove it when it is done. getHealth treats a non-empty set as busy, and while it is busy it
     * neither reports an available update nor queues another check.
     */
    private Set<Job> jobs = ConcurrentHashMap.newKeySet(); // job pool
    private String pid;
    private CheckUpdateDetail cud = new CheckUpdateDetail();  // data object for ServiceStation updates
    private static final String SYSTEM_INITIATED = "System";
    /**
     * Used with the next constant: 7 * 86400000 = 604800000 ms. The int is widened to long in the
     * product, so it cannot overflow.
     */
    private static final int CHECK_UPDATE_INTERVAL_DAYS = 7; // check for new updates in a week
    private static final long MILLISECONDS_IN_A_DAY = 86400000; // 1000 * 60 * 60 * 24

    public UpdateAdmin() {
        super();
    }

    /**
     * Run by the declarative services run-time.
     * 
     * @param ctx service context
     */
    @SuppressWarnings("rawtypes")
    protected void activate(final ComponentContext ctx) {
        logger.debug("UpdateAdmin.activate", UpdateAdmin.this);

        // Set first so that calls going through checkAlive() succeed once activation has started.
        alive = true;
        Dictionary properties = ctx.getProperties();
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_activate, this, properties));
        }
        // The pid only labels messages and jobs. It is null if the property is absent, and a
        // non-String value throws ClassCastException.
        pid = (String) properties.get("service.pid");

        logger.debug("UpdateAdmin.activate PID: " + pid, UpdateAdmin.this);
    }

    /**
     * Helper method to ensure that our service is still alive.
     */
    protected final void checkAlive() {
        // Every version query and performUpdate pass through here. Calls made before activate()
        // fail with IllegalStateException naming the pid.
        if (!alive) {
            throw new IllegalStateException(NLS.bind(Messages.no_service, pid));
        }
    }

    /**
     * Run by the declarative services runtime when the component is deactivated.
     * 
     */
    protected void deactivate() {

        alive = false;
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_deactivate, pid));
        }
    }

    /**
     * Get the health of this service.
     * 
     * @see com.ibm.servicestation.health.IHealthProvider#getHealth()
     */
    public Health getHealth() {
        boolean updateJobRunning = false;
        boolean checkJobRunning = false;

        // Update and check states are only reported while a job exists. An available update is
        // only reported when the pool is empty.
        if (jobs.size() > 0) {
            for (Iterator it = jobs.iterator(); it.hasNext();) {
                Job job = (Job) it.next();
                // Any UpdateJob wins, whatever its state. A CheckUpdateJob counts only while
                // running, so a queued check waiting out its delay reports ready.
                if (job instanceof UpdateJob) {
                    updateJobRunning = true;
                    break;
                } else if (job instanceof CheckUpdateJob && job.getState() == Job.RUNNING) {
                    checkJobRunning = true;
                }
            }

            // An update job means that the update is running so give a status message
            // indicating that the update is running
            if (updateJobRunning) {
                cud.getStatusMessage();
                if (cud.getStatusMessage() == null) {
                    return new Health(SEVERITY_OK, "update", 0, NLS.bind(Messages.update_service_updating, pid));
                } else {
                    // The status message is used as the NLS pattern, so a {0} in it is replaced by
                    // the pid.
                    return new Health(SEVERITY_OK, "update", 0, NLS.bind(cud.getStatusMessage(), pid));
                }
            } else if (checkJobRunning) {
                return new Health(SEVERITY_OK, "update", 0, NLS.bind(Messages.update_service_checking, pid));
            } else {
                return new Health(SEVERITY_OK, "update", 0, NLS.bind(Messages.update_service_ready, pid));
            }
        } else {  // An available update means that the service is ready but an update is available. Alert the user
            // performUpdate clears this flag, so an update once started is not reported as
            // available again.
            if (cud.isUpdateAvailable()) {
                return new Health(SEVERITY_ERROR, "update", 0, NLS.bind(Messages.update_available, pid));
            } else {  // Service ready. Start the CheckUpdateJob if it is time for it to run
                // Only reached with no jobs in the pool. The check job joins the pool when
                // scheduled, which stops a second one being queued on the next health call.
                checkForAvailableUpdate();
                return new Health(SEVERITY_OK, "update", 0, NLS.bind(Messages.update_service_ready, pid));
            }
        }
    }

    /**
     * @see com.ibm.servicestation.update.IUpdateAdmin#getCurrentApplicationVersion()
     */
    public String getCurrentApplicationVersion() {
        checkAlive();
        return UpdateHelpers.getCurrentApplianceVersion();
    }

    /**
     * @see com.ibm.servicestation.update.IUpdateAdmin#getCurrentSmcliVersion()
     */
    public String getCurrentSmcliVersion() {
        checkAlive();
        return UpdateHelpers.getCurrentSmcliVersion();
    }

    /**
     * @see com.ibm.servicestation.update.IUpdateAdmin#getCurrentXcliVersion()
     */
    public String getCurrentXcliVersion() {
        checkAlive();
        return UpdateHelpers.getCurrentXcliVersion();
    }

    /**
     * @see com.ibm.servicestation.update.IUpdateAdmin#getCurrentDscliVersion()
     */
    public String getCurrentDscliVersion() {
        checkAlive();
        return UpdateHelpers.getCurrentDscliVersion();
    }

    /**
     * @see com.ibm.servicestation.update.IUpdateAdmin#getCurrentSensorVersion()
     */
    public String getCurrentSensorVersion() {
        checkAlive();
        return UpdateHelpers.getCurrentSensorVersion();
    }

    /**
     * Return the IStatus for the given update error
     * 
     * @param t Exception
     * @return Exception status
     * @see com.ibm.servicestation.update.lwi.UpdateHelpers#getECCError(Throwable)
     */
    public IStatus getUpdateError(Throwable t) {
        return UpdateHelpers.getECCError(t);
    }

    /**
     * @see com.ibm.servicestation.update.IUpdateAdmin#getUpdate(java.lang.String)
     */
    public UpdateInfo getUpdate(String product) throws Exception {

        checkAlive();
        // The check time is recorded before any lookup, so a failed check still counts as the last
        // check and delays the next automatic one by the full interval.
        try {
            // set the last update check time
            cud.setLastUpdateCheck(Calendar.getInstance());
            // 1. Check for Application Update
            logger.debug("Check for Application Update");
            // Lookups run in a fixed order, and the first update found is the only one returned:
            // application, then TADDM, SMCLI and XCLI, then sensors, then DSCLI.
            UpdateApplication ua = new UpdateApplication();
            ApplicationUpdateDetail aud = ua.checkForUpdate();
            if (aud != null) {
                UpdateInfo bean = new UpdateInfo();
                bean.setDescription(aud.getAbstract());
                bean.setVersion(aud.getVersion());
                bean.setSize(aud.getSize());
                bean.setId(aud.getUpdateId());
                bean.setDate(aud.getReleaseDateTime());
                cud.setUpdateAvailable(true);
                return bean;
            } else {
                // 2. No Application update available so check for Component updates
                logger.debug("Check for Component Update");
                UpdateComponent uc = new UpdateComponent();
                SSComponentDetail sscd = uc.getComponentInformation();
                // Without component information the TADDM, SMCLI and XCLI checks are skipped, but
                // sensors and DSCLI are still checked.
                if (sscd != null) {
                    // 3. Component Update info found - check if we need to update TADDM
                    logger.debug("Check for TADDM Update");
                    UpdateTADDM utm = new UpdateTADDM();
                    TADDMUpdateDetail tud = utm.checkForUpdate(sscd);
                    if (tud != null) {
                        // 4. update info found
                        UpdateInfo bean = new UpdateInfo();
                        bean.setDescription(tud.getAbstract());
                        bean.setVersion(tud.getVersion());
                        bean.setSize(tud.getSize());
                        bean.setId(tud.getUpdateId());
                        bean.setDate(tud.getReleaseDateTime());
                        cud.setUpdateAvailable(true);
                        return bean;
                    }
                    cud.setUpdateAvailable(false);

                    // 5. No TADDM update required - check if SMCLI needs updating
                    logger.debug("Check for SMCLI Update");
                    UpdateSMCLI usm = new UpdateSMCLI();
                    SMCLIUpdateDetail smud = usm.checkForUpdate(sscd);
                    if (smud != null) {
                        // 6. SMCLI Update info found
                        UpdateInfo bean = new UpdateInfo();
                        bean.setDescription(smud.getAbstract());
                        bean.setVersion(smud.getVersion());
                        bean.setSize(smud.getSize());
                        bean.setId(smud.getUpdateId());
                        bean.setDate(smud.getReleaseDateTime());
                        cud.setUpdateAvailable(true);
                        return bean;
                    }
                    cud.setUpdateAvailable(false);

                    // 7. No SMCLI Update available - check if XCLI needs updating
                    logger.debug("Check for XCLI Update");
                    UpdateXCLI ux = new UpdateXCLI();
                    XCLIUpdateDetail xud = ux.checkForUpdate(sscd);
                    if (xud != null) {
                        // 8. XCLI Update available
                        UpdateInfo bean = new UpdateInfo();
                        bean.setDescription(xud.getAbstract());
                        bean.setVersion(xud.getVersion());
                        bean.setSize(xud.getSize());
                        bean.setId(xud.getUpdateId());
                        bean.setDate(xud.getReleaseDateTime());
                        cud.setUpdateAvailable(true);
                        return bean;
                    }
                    cud.setUpdateAvailable(false);
                }
                // 9. Check if sensor updates should be applied
                logger.debug("Check for Sensor Update");
                UpdateSensors us = new UpdateSensors();
                SensorUpdateDetail sud = us.checkForUpdate();
                if (sud != null) {
                    // 10. Sensor update available
                    UpdateInfo bean = new UpdateInfo();
                    bean.setDescription(sud.getAbstract());
                    bean.setVersion(sud.getVersion());
                    bean.setSize(sud.getSize());
                    bean.setId(sud.getUpdateId());
                    bean.setDate(sud.getReleaseDateTime());
                    cud.setUpdateAvailable(true);
                    return bean;
                } else {
                    // 11. No sensor updates available - check DSCLI
                    cud.setUpdateAvailable(false);
                    logger.debug("Check for DSCLI Update");
                    UpdateDSCLI updscli = new UpdateDSCLI();
                    DSCLIUpdateDetail dud = updscli.checkForUpdate();
                    if (dud != null) {
                        // 12. DSCLI update available
                        UpdateInfo bean = new UpdateInfo();
                        bean.setDescription(dud.getAbstract());
                        bean.setVersion(dud.getVersion());
                        bean.setSize(dud.getSize());
                        bean.setId(dud.getUpdateId());
                        bean.setDate(dud.getReleaseDateTime());
                        cud.setUpdateAvailable(true);
                        return bean;
                    } else {
                        // 13. No DSCLI update available.
                        cud.setUpdateAvailable(false);
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // The flag is set and the exception rethrown unchanged. The availability flag keeps
            // whatever the last completed step set.
            cud.setUpdateCheckFailed(true);
            throw e;
        }
    }

    /**
     * @see com.ibm.servicestation.update.IUpdateAdmin#performUpdate(java.lang.String, java.lang.String,
     *      int)
     */
    public void performUpdate(String initiator, String product, int opts) {
        checkAlive();
        // Cleared before the job runs so getHealth stops reporting an available update.
        cud.setUpdateAvailable(false);
        UpdateJob job = new UpdateJob(NLS.bind(Messages.update_update_job, pid));
        job.setJobPid(pid);
        job.setInitiator(initiator);
        job.setFamily(this);
        // Added before schedule() so the scheduled event is seen and the job enters the pool at
        // once.
        job.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                jobs.remove(event.getJob());
            }

            public void scheduled(IJobChangeEvent event) {
                jobs.add(event.getJob());
            }
        });
        job.setUser(true);
        job.setPriority(Job.LONG);
        job.setRule(new MutexLock());
        job.schedule();
    }

    /**
     * OSGi declarative service component method. Bind the given IFeatureServices service to this
     * component.
     * 
     * @param fs instance of IFeatureServices
     */
    @SuppressWarnings("rawtypes")
    protected void setLWIDeployment(IFeatureServices fs) {
        logger.debug("setLWIDeployment");

    }

    /**
     * OSGi declarative service component method. Unbind the given IUpdateAdmin service from
     * this component.
     * 
     * @param ua instance of IUpdateAdmin
     */
    @SuppressWarnings("rawtypes")
    protected void unsetUpdateAdmin(IUpdateAdmin ua) {
        logger.debug("unsetLWIDeployment");

    }

    /**
     * Returns the update check details.
     * 
     * @return CheckUpdateDetail object inspected for its update availability
     */
    protected CheckUpdateDetail getCheckUpdateDetail() {
        return cud;
    }

    /**
     * Sets the update check details.
     * 
     * @param cud CheckUpdateDetail object to be used for update checks
     */
    protected void setCheckUpdateDetail(CheckUpdateDetail cud) {
        this.cud = cud;
    }

    /**
     * Start a {@link CheckUpdateJob} for the available updates for this ServiceStation. Only check
     * for new updates if a week has passed from the last check.
     */
    private void checkForAvailableUpdate() {
        long timePassed = 0;

        // This return comes before checkAlive(), so without the ECC entity ID no check job is ever
        // queued and no exception is thrown.
        if (null == UpdateHelpers.getEccEntityId()) {
            return; // Can't check for updates if the ECC entity ID hasn't been found
        }
        checkAlive();
        if (null != cud.getLastUpdateCheck()) {
            timePassed = Calendar.getInstance().getTimeInMillis() - cud.getLastUpdateCheck().getTimeInMillis();
        }

        // A null last check means none has been recorded, so a job is queued. Otherwise more than
        // seven days must pass, and exactly 604800000 ms is not enough.
        if ((null == cud.getLastUpdateCheck()) || (timePassed > (CHECK_UPDATE_INTERVAL_DAYS * MILLISECONDS_IN_A_DAY))) {

            CheckUpdateJob job = new CheckUpdateJob(NLS.bind(Messages.update_checking_job, pid), cud);
            job.setInitiator(SYSTEM_INITIATED);
            job.addJobChangeListener(new JobChangeAdapter() {
                public void done(IJobChangeEvent event) {
                    jobs.remove(event.getJob());
                }

                public void scheduled(IJobChangeEvent event) {
                    jobs.add(event.getJob());
                }
            });
            job.setUser(false);
            job.setPriority(Job.LONG);
            // 300000 ms is a five-minute delay before the check starts. The job sits in the pool
            // meanwhile, so health reports ready without queuing another.
            job.schedule(300000L);
            logger.debug("Check Available Update job queued");
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Update [pid=");
        builder.append(pid);
        builder.append("]");
        return builder.toString();
    }

}
