/*
 * Acts as an OSGi service component that reports the versions of the appliance and its components,
 * checks a sequence of update sources for available updates, and schedules Eclipse jobs that apply
 * updates or check for them. A CheckUpdateDetail object is shared state: getUpdate records the
 * last check time, availability and failure in it, getHealth reads it to choose a health message,
 * and performUpdate clears its availability flag. Jobs registered through change listeners are
 * held in a concurrent set while scheduled or running, and getHealth uses that set to report
 * updating, checking or ready. activate must run first, since most public methods call checkAlive
 * and throw once deactivate has run.
 */
package com.ibm.servicestation.update;

import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.MutexLock;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.detail.ApplicationUpdateDetail;
import com.ibm.servicestation.update.detail.CheckUpdateDetail;
import com.ibm.servicestation.update.detail.ComponentDetail;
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
import com.ibm.servicestation.updatebase.IUpdateAdmin;
import com.ibm.servicestation.updatebase.ReadmeGroupDetail;
import com.ibm.servicestation.updatebase.UpdateContent;
import com.ibm.servicestation.updatebase.UpdateInfo;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

/**
 * Implements the update service, health provider and constant interfaces; every getCurrent version
 * getter calls checkAlive and then returns what UpdateHelpers reports, so it throws
 * IllegalStateException outside the active lifecycle.
 */
public class UpdateAdmin implements IUpdateAdmin, IHealthProvider, IHealthConstants, IJobConstants {

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Set true in activate and false in deactivate; checkAlive throws while it is false, including
	 * before the first activation.
	 */
	private boolean alive;

	/**
	 * Holds jobs whose change listeners add them when scheduled and remove them when done; a
	 * concurrent key set because listeners run on job threads while getHealth iterates it. The
	 * update job from performAutoUpdate has no such listener, so it is never held here.
	 */
	private Set<Job> jobs = ConcurrentHashMap.newKeySet();

	/**
	 * Service PID read from the component properties in activate; used in job names, health
	 * messages and toString.
	 */
	private String pid;

	/**
	 * Shared update-check state: last check time, availability and failure flags, and status
	 * messages. It is handed to each CheckUpdateJob and can be replaced through
	 * setCheckUpdateDetail.
	 */
	private CheckUpdateDetail cud = new CheckUpdateDetail();

	/**
	 * Initiator recorded on check jobs queued by checkForAvailableUpdate.
	 */
	private static final String SYSTEM_INITIATED = "System";

	/**
	 * Initiator recorded on the update job queued by performAutoUpdate.
	 */
	private static final String SYSTEM_AUTO_INITIATED = "System Auto";

	/**
	 * Minimum age of the last check, in days, before checkForAvailableUpdate queues another check
	 * job.
	 */
	private static final int CHECK_UPDATE_INTERVAL_DAYS = 7;

	/**
	 * The L suffix makes the product a long, 86,400,000; multiplied by the 7-day interval it gives
	 * 604,800,000 ms.
	 */
	private static final long MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000L;
	
	/**
	 * Static, so getActiveApplianceVersion can be called without an instance; overwritten on each
	 * activation and null until the first one.
	 */
	private static String activeApplianceVersion = null;

	/**
	 * Full version captured at activation; static like the short version above.
	 */
	private static String activeFullApplianceVersion = null;
	
	/**
	 * Activates the service component, records the active appliance versions
	 * and starts the auto-update if it has not completed yet.
	 */
	protected void activate(ComponentContext ctx) {
		logger.debug("UpdateAdmin.activate", this);
		// Must be set before the version lookups below, because they call checkAlive and would
		// otherwise throw.
		alive = true;
		Dictionary<String, Object> cd = ctx.getProperties();
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, cd));
		}
		// An absent property leaves pid null, which then appears as null in job names, messages
		// and toString.
		pid = (String) cd.get(org.osgi.framework.Constants.SERVICE_PID);
		logger.debug("UpdateAdmin.activate PID: " + pid, this);

		activeApplianceVersion = getCurrentApplicationVersion();
		logger.debug("Active application version: " + activeApplianceVersion);
		activeFullApplianceVersion = getCurrentFullApplicationVersion();
		logger.debug("Active FULL application version: " + activeFullApplianceVersion);

		// Runs last, after pid is set, because the job name and job PID are built from it.
		performAutoUpdate();
	}

	/**
	 * Throws an IllegalStateException if the service is not active.
	 */
	protected final void checkAlive() {
		if (!alive) {
			throw new IllegalStateException(NLS.bind(Messages.no_service, pid));
		}
	}

	/**
	 * @param ctx
	 */
	protected void deactivate(ComponentContext ctx) {
		// From here on every method that calls checkAlive throws IllegalStateException; jobs
		// already scheduled are not cancelled here.
		alive = false;
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, pid));
		}
	}

	/**
	 * @see com.ibm.servicestation.health.IHealthProvider#getHealth()
	 */
	public Health getHealth() {		
		// With jobs tracked, the message reflects which kinds of job are present; with none, it
		// reflects the last check result and may queue a new check.
		if (jobs.size() > 0) {
			boolean updateJobRunning = false;
			boolean checkJobRunning = false;
			// Any UpdateJob ends the scan at once, so updating outranks checking; a CheckUpdateJob
			// counts only in state RUNNING, so one still waiting out its 5-minute delay leaves the
			// report at ready.
			for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) {
				Job job = it.next();
				if (job instanceof UpdateJob) {
					updateJobRunning = true;
					break;
				} else if (job instanceof CheckUpdateJob) {
					if (job.getState() == Job.RUNNING) {
						checkJobRunning = true;
					}
				}
			}
			if (updateJobRunning) {
				String statusMsg = cud.getStatusMessage();
				// Without a custom status message the generic updating text is used; with one, it
				// is bound to the PID, and a null label gives an empty label and no label
				// arguments.
				if (statusMsg == null) {
					return new Health(SEVERITY_OK, "update", 0, NLS.bind(Messages.update_service_updating, pid),
							"labelHealthUpdateServiceUpdating", null);
				} else {
					return new Health(SEVERITY_OK, "update", 0, NLS.bind(statusMsg, pid),
							cud.getLabelStatusMessage() != null ? cud.getLabelStatusMessage() : "",
							cud.getLabelStatusMessage() != null ? StringHelper.strToArray(new String[] { pid }) : null);
				}
			} else if (checkJobRunning) {
				return new Health(SEVERITY_OK, "update", 0, NLS.bind(Messages.update_service_checking, pid),
						"labelHealthUpdateServiceChecking", null);
			} else {
				return new Health(SEVERITY_OK, "update", 0, NLS.bind(Messages.update_service_ready, pid),
						"labelHealthUpdateServiceReady", null);
			}
		}
		else {
			// SEVERITY_ERROR is used only here, when no job is tracked and the last check found an
			// update.
			if (cud.isUpdateAvailable()) {
				return new Health(SEVERITY_ERROR, "update", 0, NLS.bind(Messages.update_available, pid),
						"labelHealthUpdateAvailable", null);
			}
			else {
				// Queues a background check only when one is due; this call still returns the
				// ready health below, so that check's outcome shows on a later call.
				checkForAvailableUpdate();
			}
		}
		// Uses the label labelHealthReady, unlike the ready case above, which has jobs tracked.
		return new Health(SEVERITY_OK, "update", 0, NLS.bind(Messages.update_service_ready, pid), "labelHealthReady",
				null);
	}

	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentFullApplicationVersion()
	 */
	public String getCurrentFullApplicationVersion() {
		String ver = null;
		checkAlive();
		ver = UpdateHelpers.getCurrentFullApplianceVersion();
		// Null means UpdateHelpers has no full version recorded.
		if (ver == null) {
			// No full version recorded: derive it from the sensor version.
			try {
				String sensorVer = getCurrentSensorVersion();
				// Appends the last character of the sensor version: application version 2.5 with
				// sensor version 1.3.7 gives 2.5.7. A null sensor version throws
				// NullPointerException and an empty one throws StringIndexOutOfBoundsException;
				// both reach the catch and give 2.5.0.
				ver = getCurrentApplicationVersion() + "." + sensorVer.charAt(sensorVer.length() - 1);
			} catch (Exception e) {
				logger.warn("Exception parsing sensor version: " + e);
				ver = getCurrentApplicationVersion() + ".0";
			}
			logger.debug("Full TSA version not found. Generating version: " + ver);
		}
		return ver;
	}
	
	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentApplicationVersion()
	 */
	public String getCurrentApplicationVersion() {
		checkAlive();
		return UpdateHelpers.getCurrentApplianceVersion();
	}

	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentSmcliVersion()
	 */
	public String getCurrentSmcliVersion() {
		checkAlive();
		return UpdateHelpers.getCurrentSmcliVersion();
	}

	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentXcliVersion()
	 */
	public String getCurrentXcliVersion() {
		checkAlive();
		return UpdateHelpers.getCurrentXcliVersion();
	}

    /**
     * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentDscliVersion()
     */
    public String getCurrentDscliVersion() {
        checkAlive();
        return UpdateHelpers.getCurrentDscliVersion();
    }
	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentMcpUpdateVersion()
	 */
	public String getCurrentMcpUpdateVersion() {
		checkAlive();
		return UpdateHelpers.getCurrentMcpUpdateVersion();
	}

	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentDB2Version()
	 */
	public String getCurrentDB2Version() {
		checkAlive();
		return UpdateHelpers.getCurrentDB2Version();
	}

	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentDiscmgrVersion()
	 */
	public String getCurrentDiscmgrVersion() {
		checkAlive();
		return UpdateHelpers.getTADDMVersion();
	}
	
	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentSensorVersion()
	 */
	public String getCurrentSensorVersion() {
		checkAlive();
		return UpdateHelpers.getCurrentSensorVersion();
	}

	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentMdcVersion()
	 */
	public String getCurrentMdcVersion() {
		checkAlive();
		return UpdateHelpers.getCurrentMDCVersion();
	}
	
	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentEfixVersion()
	 */
	public String getCurrentEfixVersion() {
		checkAlive();
		return UpdateHelpers.getCurrentEfixUpdateVersion();
	}
	
	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentPatchLevel()
	 */
	public String getCurrentPatchLevel() {
		checkAlive();
		return UpdateHelpers.getCurrentPatchLevel();
	}

	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getCurrentWebsphereLibertyVersion()
	 */
	public String getCurrentWebsphereLibertyVersion() {
		checkAlive();
		return UpdateHelpers.getCurrentWebsphereLibertyVersion();
	}
	
	/**
	 * Converts an update failure into a status.
	 */
	public IStatus getUpdateError(Throwable t) {
		// Does not call checkAlive.
		return UpdateHelpers.getECCError(t);
	}

	/**
	 * Returns the readme content of the first available update.
	 */
	public UpdateContent getUpdateContent(String product) throws Exception {
		
		// Find the first update version
		List<UpdateInfo> ui = null;
		// Asks for the short form, in which getUpdate has already placed the component readme,
		// release date, version and license VRM on the first entry.
		ui = getUpdate(product, false);

	
		if (ui != null && ui.size() > 0) {

			// The first entry's readme object is updated in place with that entry's date and
			// version before it is returned.
			if (ui.get(0).getReadmeContent() != null){
				ui.get(0).getReadmeContent().setDate(ui.get(0).getDate());
				ui.get(0).getReadmeContent().setVRM(ui.get(0).getVersion());
				
				// set license VRM and corresponding temporary directory,
				// if one is available
				if (ui.get(0).getLicenseVRM() != null) {
					ui.get(0).getReadmeContent().setLicenseVRM(ui.get(0).getLicenseVRM());
					// The license temporary directory is the component download directory and is
					// set only when a license VRM is present; otherwise both values are cleared to
					// null.
					ui.get(0).getReadmeContent().setLicenseTemporaryDirectory(UpdateComponent.getTargetDownloadDirectory());
				} else {
					ui.get(0).getReadmeContent().setLicenseVRM(null);
					ui.get(0).getReadmeContent().setLicenseTemporaryDirectory(null);
				}
				
				return ui.get(0).getReadmeContent();
			}
			else {
				// Without readme content, falls back to the entry's default readme.
				return ui.get(0).getDefaultReadmeContent();
			}			
		}		
		// Null when no update of any kind was found.
		return null;

	}

	/**
	 * @see com.ibm.servicestation.updatebase.IUpdateAdmin#getUpdate(String,
	 *      boolean)
	 * 
	 */
	public List<UpdateInfo> getUpdate(String product, boolean returnAll) throws Exception {

		List<UpdateInfo> updates = new ArrayList<UpdateInfo>();
		// Values gathered from the application update and the component list, later copied onto
		// the first entry in the short form.
		Calendar releaseDateToDisplay = null;
		String vrm = null;
		String licenseVRM = null;

		checkAlive();

        try {
	        // Recorded before any check runs, so even a call that fails restarts the 7-day
	        // interval used by checkForAvailableUpdate.
	        cud.setLastUpdateCheck(Calendar.getInstance());
	
	        logger.debug(">>>>> Check for Application Update <<<<<");
	        UpdateApplication ua = new UpdateApplication();
	        // A null result means no application update; it also decides later whether the patch
	        // check runs.
	        ApplicationUpdateDetail aud = ua.checkForUpdate();
			
	        // Check for application update
			if (aud != null) {
				UpdateInfo bean = new UpdateInfo();
				bean.setDescription(aud.getAbstract());
				bean.setVersion(aud.getVersion());
				bean.setSize(aud.getSize());
				bean.setId(aud.getUpdateId());
				bean.setDate(aud.getReleaseDateTime());
				releaseDateToDisplay = aud.getReleaseDateTime();
				// Sets the flag without returning, so the checks below still run even in the short
				// form.
				cud.setUpdateAvailable(true);
				updates.add(bean);
			}
			
		
			// Check for component update
	        logger.debug(">>>>> Check for Component Update <<<<<");
	        UpdateComponent uc = new UpdateComponent();
	        SSComponentDetail sscd = uc.getComponentInformation();
	        // The TADDM, Liberty, SMCLI, XCLI and DB2 checks need the component list and are
	        // skipped when it is null, which leaves vrm and licenseVRM null.
	        if (sscd != null) {
	        	// If in installing mode, get latest release date from SScomponents.xml
		        if (UpdateHelpers.getInstallMode()) {
		        	Calendar relDate = Calendar.getInstance(); 
		            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		            try {
			            // Parses year-month-day, a literal T, then 24-hour time; on a parse
			            // failure the application update's release date, or null, is kept.
			            relDate.setTime(sdf.parse(sscd.getDate()));
			            releaseDateToDisplay = relDate;
						logger.debug("Release date retrieved from SScomponents.xml: " + releaseDateToDisplay.getTime());
		            } catch (Exception e) {
						logger.warn("Error retrieving release date from SScomponents.xml: " + e);
		            }
		        }
		        
		        logger.debug("VRM from SScomponents.xml: " + sscd.getVRM());
		        vrm = sscd.getVRM();
		        logger.debug("License VRM from SScomponents.xml: " + sscd.getLicenseVRM());
			    licenseVRM = sscd.getLicenseVRM();
			    
			    // If not installing mode, use the version of the application update
			    if (!UpdateHelpers.getInstallMode() && ((aud != null) && (aud.getVersion() != null))) {
			    	vrm = aud.getVersion();
			    }
			    
				// Check for TADDM update
		        logger.debug(">>>>> Check for TADDM Update <<<<<");
		        UpdateTADDM utm = new UpdateTADDM();
		        TADDMUpdateDetail tud = utm.checkForUpdate(sscd);
	
		        if (tud != null) {
					UpdateInfo bean = new UpdateInfo();
					bean.setDescription(tud.getAbstract());
					bean.setVersion(tud.getVersion());
					bean.setSize(tud.getSize());
					bean.setId(tud.getUpdateId());
					bean.setDate(tud.getReleaseDateTime());
					cud.setUpdateAvailable(true);
					updates.add(bean);
					// In the short form the first match ends the search: entry 0, which may be the
					// application update rather than this one, receives the readme, release date,
					// VRM and license VRM, and the list returns with one or two entries.
					if (!returnAll) {
						updates.get(0).setReadmeContent(getReadmeDetail(sscd));
						updates.get(0).setDate(releaseDateToDisplay);
						updates.get(0).setVersion(vrm);
						updates.get(0).setLicenseVRM(licenseVRM);
						return updates;
					}
		        }
		        else {
		        	// Each check writes the availability flag; it is set from all the checks at the
		        	// end.
		        	cud.setUpdateAvailable(false);
		        }
	
				// Check for Liberty Update
		        logger.debug(">>>>> Check for Websphere Liberty Update <<<<<");
		        UpdateWebsphereLiberty uws = new UpdateWebsphereLiberty();
		        WebsphereLibertyUpdateDetail wud = uws.checkForUpdate(sscd);
	
		        if (wud != null) {
					UpdateInfo bean = new UpdateInfo();
					bean.setDescription(wud.getAbstract());
					bean.setVersion(wud.getVersion());
					bean.setSize(wud.getSize());
					bean.setId(wud.getUpdateId());
					bean.setDate(wud.getReleaseDateTime());
					cud.setUpdateAvailable(true);
					updates.add(bean);
					if (!returnAll) {
						updates.get(0).setReadmeContent(getReadmeDetail(sscd));
						updates.get(0).setDate(releaseDateToDisplay);
						updates.get(0).setVersion(vrm);
						updates.get(0).setLicenseVRM(licenseVRM);
						return updates;
					}
		        }
		        else {
		        	cud.setUpdateAvailable(false);
		        }

		        // Check for SmCLI update
		        logger.debug(">>>>> Check for SMCLI Update <<<<<");
		        UpdateSMCLI usm = new UpdateSMCLI();
		        SMCLIUpdateDetail smud = usm.checkForUpdate(sscd);
	
		        if (smud != null) {
					UpdateInfo bean = new UpdateInfo();
					bean.setDescription(smud.getAbstract());
					bean.setVersion(smud.getVersion());
					bean.setSize(smud.getSize());
					bean.setId(smud.getUpdateId());
					bean.setDate(smud.getReleaseDateTime());
					cud.setUpdateAvailable(true);
					updates.add(bean);
					if (!returnAll) {
						updates.get(0).setReadmeContent(getReadmeDetail(sscd));
						updates.get(0).setDate(releaseDateToDisplay);
						updates.get(0).setVersion(vrm);
						updates.get(0).setLicenseVRM(licenseVRM);
						return updates;
					}
		        }
		        else {
		        	cud.setUpdateAvailable(false);
		        }
				
				// Check for XCLI update
		        logger.debug(">>>>> Check for XCLI Update <<<<<");
		        UpdateXCLI ux = new UpdateXCLI();
		        XCLIUpdateDetail xud = ux.checkForUpdate(sscd);
	
		        if (xud != null) {
					UpdateInfo bean = new UpdateInfo();
					bean.setDescription(xud.getAbstract());
					bean.setVersion(xud.getVersion());
					bean.setSize(xud.getSize());
					bean.setId(xud.getUpdateId());
					bean.setDate(xud.getReleaseDateTime());
					cud.setUpdateAvailable(true);
					updates.add(bean);
					if (!returnAll) {
						updates.get(0).setReadmeContent(getReadmeDetail(sscd));
						updates.get(0).setDate(releaseDateToDisplay);
						updates.get(0).setVersion(vrm);
						updates.get(0).setLicenseVRM(licenseVRM);
						return updates;
					}
	
		        }
		        else {
		        	cud.setUpdateAvailable(false);
		        }
	
		        // CHECK FOR DB2 update
		        logger.debug(">>>>> Check for DB2 Update <<<<<");
		        UpdateDB2 udb2 = new UpdateDB2();
		        DB2UpdateDetail db2ud = udb2.checkForUpdate(sscd);
	
		        if (db2ud != null) {
					UpdateInfo bean = new UpdateInfo();
					bean.setDescription(db2ud.getAbstract());
					bean.setVersion(db2ud.getVersion());
					bean.setSize(db2ud.getSize());
					bean.setId(db2ud.getUpdateId());
					bean.setDate(db2ud.getReleaseDateTime());
					cud.setUpdateAvailable(true);
					updates.add(bean);
					if (!returnAll) {
						updates.get(0).setReadmeContent(getReadmeDetail(sscd));
						updates.get(0).setDate(releaseDateToDisplay);
						updates.get(0).setVersion(vrm);
						updates.get(0).setLicenseVRM(licenseVRM);
						return updates;
					}
		        }
		        else {
		        	cud.setUpdateAvailable(false);
		        }

	        }
	        
			
	        // Check for Sensor update
	        logger.debug(">>>>> Check for Sensor Update <<<<<");
	        UpdateSensors us = new UpdateSensors();
	        SensorUpdateDetail sud = us.checkForUpdate();
	        // The Sensor, DSCLI, MCP and Efix checks run whether or not the component list was
	        // found; sscd may be null here, and getReadmeDetail then returns null.
	        if (sud != null) {
				UpdateInfo bean = new UpdateInfo();
				bean.setDescription(sud.getAbstract());
				bean.setVersion(sud.getVersion());
				bean.setSize(sud.getSize());
				bean.setId(sud.getUpdateId());
				bean.setDate(sud.getReleaseDateTime());
				cud.setUpdateAvailable(true);
				updates.add(bean);
				if (!returnAll) {
					updates.get(0).setReadmeContent(getReadmeDetail(sscd));
					updates.get(0).setDate(releaseDateToDisplay);
					updates.get(0).setVersion(vrm);
					updates.get(0).setLicenseVRM(licenseVRM);
					return updates;
				}
	        }
	        else {
	        	cud.setUpdateAvailable(false);
	        }

	   
	        // Check for DSCLI update
	        logger.debug(">>>>> Check for DSCLI Update <<<<<");
	        UpdateDSCLI updscli = new UpdateDSCLI();
	        DSCLIUpdateDetail dud = updscli.checkForUpdate();
	        if (dud != null) {
				UpdateInfo bean = new UpdateInfo();
				bean.setDescription(dud.getAbstract());
				bean.setVersion(dud.getVersion());
				bean.setSize(dud.getSize());
				bean.setId(dud.getUpdateId());
				bean.setDate(dud.getReleaseDateTime());
				cud.setUpdateAvailable(true);
				updates.add(bean);
				if (!returnAll) {
					updates.get(0).setReadmeContent(getReadmeDetail(sscd));
					updates.get(0).setDate(releaseDateToDisplay);
					updates.get(0).setVersion(vrm);
					updates.get(0).setLicenseVRM(licenseVRM);
					return updates;
				}
	        }
	        else {
	        	cud.setUpdateAvailable(false);
	        }
	        
	        
	        // Check for MCP update
	        logger.debug(">>>>> Check for MCP Update <<<<<");
	        UpdateMCP umcp = new UpdateMCP();
	        // Unlike the checks above, a null result from the MCP or Efix check leaves the flag as
	        // it was.
	        MCPUpdateDetail mud = umcp.checkForUpdate();
	        if (mud != null) {	
				UpdateInfo bean = new UpdateInfo();
				bean.setDescription(mud.getAbstract());
				bean.setVersion(mud.getVersion());
				bean.setSize(mud.getSize());
				bean.setId(mud.getUpdateId());
				bean.setDate(mud.getReleaseDateTime());
	        	cud.setUpdateAvailable(true);
				updates.add(bean);
				if (!returnAll) {
					updates.get(0).setReadmeContent(getReadmeDetail(sscd));
					updates.get(0).setDate(releaseDateToDisplay);
					updates.get(0).setVersion(vrm);
					updates.get(0).setLicenseVRM(licenseVRM);
					return updates;
				}
	        }

	        // Check for Efix update
	        logger.debug(">>>>> Check for Efix Update <<<<<");
	        UpdateEfix uefix = new UpdateEfix();
	        EfixUpdateDetail efixud = uefix.checkForUpdate();
	        if (efixud != null) {
				UpdateInfo bean = new UpdateInfo();
				bean.setDescription(efixud.getAbstract());
				bean.setVersion(efixud.getVersion());
				bean.setSize(efixud.getSize());
				bean.setId(efixud.getUpdateId());
				bean.setDate(efixud.getReleaseDateTime());
				cud.setUpdateAvailable(true);
				updates.add(bean);
				if (!returnAll) {
					updates.get(0).setReadmeContent(getReadmeDetail(sscd));
					updates.get(0).setDate(releaseDateToDisplay);
					updates.get(0).setVersion(vrm);
					updates.get(0).setLicenseVRM(licenseVRM);
					return updates;
				}
	        }

	        // Check for Patch update, only when there is no application update
	        if (null == aud) {
		        logger.debug(">>>>> Check for Patch Update <<<<<");
		        UpdatePatch upatch = new UpdatePatch();
		        PatchUpdateDetail patchud = upatch.checkForUpdate();
		        if (patchud != null) {
					UpdateInfo bean = new UpdateInfo();
					bean.setDescription(patchud.getAbstract());
					bean.setVersion(patchud.getVersion());
					bean.setSize(patchud.getSize());
					bean.setId(patchud.getUpdateId());
					bean.setDate(patchud.getReleaseDateTime());
					cud.setUpdateAvailable(true);
					updates.add(bean);
					if (!returnAll) {
						// Build a README component describing the patch
						SSComponentDetail ss = new SSComponentDetail();
						ComponentDetail cd = new ComponentDetail();
						ReadmeGroupDetail rm = new ReadmeGroupDetail();
						rm.setHeading("Patch " + patchud.getVersion());
						Date time = patchud.getReleaseDateTime().getTime();
						// Full month name, two-digit day and four-digit year.
						SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMM dd, yyyy");
						rm.setDate(dateFormat.format(time));
						List<String> enhancements = new ArrayList<String>();
						List<ReadmeGroupDetail> rmg = new ArrayList<ReadmeGroupDetail>();
						List<ComponentDetail> cdl = new ArrayList<ComponentDetail>();
						enhancements.add(patchud.getAbstract());
						rm.setEnhancements(enhancements);
						rmg.add(rm);
						cd.setReadmeGroups(rmg);
						cd.setName("README");
						cdl.add(cd);
						ss.setComponents(cdl);
						// Unlike the other short-form returns, no license VRM is set here.
						updates.get(0).setReadmeContent(getReadmeDetail(ss));
						updates.get(0).setDate(patchud.getReleaseDateTime());
						updates.get(0).setVersion(patchud.getVersion());
						return updates;
					}
		        }
	        }

	        // Reached in the short form only when no check returned early, for example when only
	        // an application update was found; entry 0 then gets the same component data. updates
	        // is never null at this point.
	        if (!returnAll && updates != null && updates.size() > 0) {
				updates.get(0).setReadmeContent(getReadmeDetail(sscd));
				updates.get(0).setDate(releaseDateToDisplay);
				updates.get(0).setVersion(vrm);
				updates.get(0).setLicenseVRM(licenseVRM);
	        }
	        // An update is available when any check found one.
	        cud.setUpdateAvailable(!updates.isEmpty());
	        return updates;
        } catch (Exception e) {
        	// The failure flag is set and the exception is rethrown unchanged; flags written by
        	// earlier checks are kept.
        	cud.setUpdateCheckFailed(true);
        	throw e;
        }
	}

	/**
	 * Schedules an update job.
	 */
	public void performUpdate(String initiator, String product, int opts) {
		checkAlive();
		// Cleared before scheduling, so getHealth does not report the old update as available
		// while this one runs.
		cud.setUpdateAvailable(false);
		UpdateJob job = new UpdateJob(NLS.bind(Messages.update_update_job, pid));
		job.setJobPid(pid);
		job.setInitiator(initiator);
		job.setFamily(this);
		// Adding the job on scheduled and removing it on done keeps it in the shared set for its
		// whole life, which makes getHealth report updating.
		job.addJobChangeListener(new JobChangeAdapter() {

			public void done(IJobChangeEvent event) {
				jobs.remove(event.getJob());
			}

			public void scheduled(IJobChangeEvent event) {
				jobs.add(event.getJob());
			}
		});
		// Marked as a user job and given LONG priority, which the Eclipse job manager schedules
		// after shorter jobs.
		job.setUser(true);
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		job.schedule();
	}

	/**
	 * Schedules an update job if the auto-update has not completed yet.
	 */
	private void performAutoUpdate() {
		// Checked once per activation, since only activate calls this method.
		if (!UpdateHelpers.autoUpdateCompleted()) {
			logger.debug("Auto-update enabled. Starting update job...");
			// Configured like the job in performUpdate but without the change listener, so
			// getHealth never finds it in the jobs set, and the availability flag is not touched.
			UpdateJob job = new UpdateJob(NLS.bind(Messages.update_update_job, pid));
			job.setJobPid(pid);
			job.setInitiator(SYSTEM_AUTO_INITIATED);
			job.setFamily(this);
			job.setUser(true);
			job.setPriority(Job.LONG);
			job.setRule(new MutexLock());
			job.schedule();
		} else {
			logger.debug("Auto-update NOT enabled.");
		}
	}

	/*
	*   Returns the update check state.
	     */
	    protected CheckUpdateDetail getCheckUpdateDetail() {
	        // Returns the held object itself, so changes a caller makes to it are seen by
	        // getHealth and getUpdate.
	        return cud;
	    }

	
	/**
	 * Does not call checkAlive; it returns the value captured at the last activation, or null
	 * before any activation.
	 */
	protected static String getActiveApplianceVersion() {
		logger.debug("Active Appliance Version: " + activeApplianceVersion);
		return activeApplianceVersion;
	}

	/*
	*  Replaces the update check state.
	     */
	protected void setCheckUpdateDetail(CheckUpdateDetail cud) {
	    // getHealth, getUpdate and later check jobs use whichever object is held when they run.
	    this.cud = cud;
	}

	/**
	 *  Checks if update is available. doesn't perform update.
	 */
	private void checkForAvailableUpdate() {

		long timePassed = 0;

		// Returns before checkAlive, so an unregistered appliance never throws here.
		if(null == UpdateHelpers.getEccEntityId()) {
			return;  // appliance is not ECC registered, do not attempt to check any further
		}

		checkAlive();

		if(null != cud.getLastUpdateCheck()) {
			// Milliseconds since the last recorded check; it stays 0 when none is recorded, a case
			// the null test below handles.
			timePassed = (Calendar.getInstance().getTimeInMillis() - cud.getLastUpdateCheck().getTimeInMillis());
		}


		// A check is due when none has run or when more than 604,800,000 ms (7 days) have passed;
		// exactly 7 days is not enough.
		if((null == cud.getLastUpdateCheck()) || (timePassed > CHECK_UPDATE_INTERVAL_DAYS * MILLISECONDS_IN_A_DAY) ) {

			CheckUpdateJob job = new CheckUpdateJob(NLS.bind(Messages.update_checking_job, pid), cud);
			job.setInitiator(SYSTEM_INITIATED);
			// Tracked in jobs from scheduling onward, so during its delay getHealth takes the jobs
			// branch and does not queue a second check.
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
			// Delayed by 300,000 ms, that is 5 minutes; as a non-user job it runs in the
			// background.
			job.schedule(5 * 60 * 1000);
			logger.debug("Check Available Update job queued");

		}
	}

	/**
	 * Builds the readme content from the README component.
	 * @param sscd SSComponentDetail
	 */
	private UpdateContent getReadmeDetail(SSComponentDetail sscd) {
		UpdateContent uc = null;
		
		if(sscd != null) {
			// The name match ignores case; when several components are named README the last one
			// wins, because each match replaces uc.
			for (Iterator<ComponentDetail> it = sscd.getComponents().iterator(); it.hasNext();) {
		        ComponentDetail cd = it.next();
		        if (cd.getName().equalsIgnoreCase("README")) {
		    		uc = new UpdateContent();
		    		uc.setGroupDetail(cd.getReadmeGroups());        	
		        }
			}
		}
		// Null when sscd is null or when no README component exists.
		return uc;		
	}
	
	/**
	 * Returns true if not running in install mode.
	 */
	public boolean isDevelopmentMode() {
		return !UpdateHelpers.getInstallMode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Produces Update [pid=...] with the PID inserted, or the text null when the PID is unset.
		StringBuilder builder = new StringBuilder();
		builder.append("Update");
		builder.append(" [");
		builder.append("pid=");
		builder.append(pid);
		builder.append("]");
		return builder.toString();
	}
}
