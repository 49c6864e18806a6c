package com.ibm.servicestation.update.detail;

import java.util.Calendar;

/**
 * Result of one update check: two status flags, the time of the check, one optional detail per
 * updatable item, and two status messages. Any detail getter may return null when nothing was set
 * for that item.
 */
public class CheckUpdateDetail {

	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor Inc. 2011, 2022";

	private boolean _updateAvailable;
	private boolean _updateCheckFailed;
	private Calendar _lastUpdateCheck;
	private ApplicationUpdateDetail _aud;
	private SensorUpdateDetail _sud;
	private SMCLIUpdateDetail _smud;
	private DSCLIUpdateDetail _dsud;
	private XCLIUpdateDetail _xud;
	private TADDMUpdateDetail _tud;
	private WebsphereLibertyUpdateDetail _wud;
	private MCPUpdateDetail _mcud;
	private DB2UpdateDetail _db2ud;
	private EfixUpdateDetail _efixud;
	private PatchUpdateDetail _patchud;
	private String _statusMessage;
	/**
	 * Only setLabelStatusMessage assigns this field. Neither constructor does, so it stays null
	 * until that setter runs.
	 */
	private String _labelStatusMessage;
	
	/**
	 * Constructor with no arguments.
	 */
	public CheckUpdateDetail() {
		// These explicit defaults match what Java assigns anyway. A new instance reports no update
		// available and no failed check.
		_updateAvailable = false;
		_updateCheckFailed = false;
		_lastUpdateCheck = null;
		_aud = null;
		_sud = null;
		_smud = null;
		_dsud = null;
		_xud = null;
		_tud = null;
		_wud = null;
		_mcud = null;
		_db2ud = null;
		_efixud = null;
		_patchud = null;
		_statusMessage = null;
	}
	
	/**
	 * Constructor passed all information.
	 */
	public CheckUpdateDetail(boolean updateAvailable, boolean updateCheckFailed, Calendar lastUpdateCheck,
			ApplicationUpdateDetail aud, SensorUpdateDetail sud, 
			SMCLIUpdateDetail smud, DSCLIUpdateDetail dsud, 
			XCLIUpdateDetail xud, TADDMUpdateDetail tud, 
			WebsphereLibertyUpdateDetail wud, MCPUpdateDetail mcud, 
			DB2UpdateDetail db2ud, EfixUpdateDetail efixud, 
			PatchUpdateDetail patchud, String statusMessage) {
		// References are stored as given, not copied. Later changes to the passed Calendar or
		// detail objects show through the getters.
		_updateAvailable = updateAvailable;
		_updateCheckFailed = updateCheckFailed;
		_lastUpdateCheck = lastUpdateCheck;
		_aud = aud;
		_sud = sud;
		_smud = smud;
		_dsud = dsud;
		_xud = xud;
		_tud = tud;
		_wud = wud;
		_mcud = mcud;
		_db2ud = db2ud;
		_efixud = efixud;
		_patchud = patchud;
		_statusMessage = statusMessage;
	}
	
	/**
	 * Returns true if an update is available.
	 * @return true if an update is available
	 */
	public boolean isUpdateAvailable() {
		return _updateAvailable;
	}
	
	/**
	 * Returns true if we failed checking for an update.
	 * @return true if we failed to check for an update
	 */
	public boolean getUpdateCheckFailed() {
		// Independent of isUpdateAvailable. Nothing here keeps the two flags consistent, so both
		// can be true at once.
		return _updateCheckFailed;
	}
	
	/**
	 * Returns the date that we last queried for updates. 
	 * @return the date that we last queried for updates
	 */
	public Calendar getLastUpdateCheck() {
		// Returns the stored reference, so a caller that modifies this Calendar modifies the value
		// held here.
		return _lastUpdateCheck;
	}
	
	/**
	 * Returns an ApplicationUpdateDetail.
	 * @return an ApplicationUpdateDetail or null
	 */
	public ApplicationUpdateDetail getApplicationUpdateDetail() {
		return _aud;
	}
	
	/**
	 * Returns an SensorUpdateDetail.
	 * @return an SensorUpdateDetail or null
	 */
	public SensorUpdateDetail getSensorUpdateDetail() {
		return _sud;
	}
	
	/**
	 * Returns an SMCLIUpdateDetail.
	 * @return an SMCLIUpdateDetail or null
	 */
	public SMCLIUpdateDetail getSMCLIUpdateDetail() {
		return _smud;
	}
	
	/**
	 * Returns an DSCLIUpdateDetail.
	 * @return an DSCLIUpdateDetail or null
	 */
	public DSCLIUpdateDetail getDSCLIUpdateDetail() {
		return _dsud;
	}
	
	/**
	 * Returns an XCLIUpdateDetail.
	 * @return an XCLIUpdateDetail or null
	 */
	public XCLIUpdateDetail getXCLIUpdateDetail() {
		return _xud;
	}
	
	/**
	 * Returns an TADDMUpdateDetail.
	 * @return an TADDMUpdateDetail or null
	 */
	public TADDMUpdateDetail getTADDMUpdateDetail() {
		return _tud;
	}
	
	/**
	 * Returns an WebsphereLibertyUpdateDetail.
	 * @return an WebsphereLibertyUpdateDetail or null
	 */
	public WebsphereLibertyUpdateDetail getWebsphereLibertyUpdateDetail() {
		return _wud;
	}
	
	/**
	 * Returns an MCPUpdateDetail.
	 * @return an MCPUpdateDetail or null
	 */
	public MCPUpdateDetail getMCPUpdateDetail() {
		return _mcud;
	}
	
	/**
	 * Returns an DB2UpdateDetail.
	 * @return an DB2UpdateDetail or null
	 */
	public DB2UpdateDetail getDB2UpdateDetail() {
		return _db2ud;
	}
	
	/**
	 * Returns an EfixUpdateDetail.
	 * @return an EfixUpdateDetail or null
	 */
	public EfixUpdateDetail getEfixUpdateDetail() {
		return _efixud;
	}
	
	/**
	 * Returns an PatchUpdateDetail.
	 * @return an PatchUpdateDetail or null
	 */
	public PatchUpdateDetail getPatchUpdateDetail() {
		return _patchud;
	}
	
	/**
	 * Returns the status message.
	 * @return the status message or null
	 */
	public String getStatusMessage() {
		return _statusMessage;
	}
	
	/**
	 * Returns the label status message.
	 * @return the label status message or null
	 */
	public String getLabelStatusMessage() {
		return _labelStatusMessage;
	}
	
	/**
	 * None of the setters validate. Any value, including null, replaces the current one.
	 */
	public void setUpdateAvailable(boolean updateAvailable) {
		_updateAvailable = updateAvailable;
	}
	
	public void setLastUpdateCheck(Calendar lastUpdateCheck) {
		_lastUpdateCheck = lastUpdateCheck;
	}
	
	public void setUpdateCheckFailed(boolean updateCheckFailed) {
		_updateCheckFailed = updateCheckFailed;
	}
	
	public void setApplicationUpdateDetail(ApplicationUpdateDetail aud) {
		_aud = aud;
	}
	
	public void setSensorUpdateDetail(SensorUpdateDetail sud) {
		_sud = sud;
	}
	
	public void setSMCLIUpdateDetail(SMCLIUpdateDetail smud) {
		_smud = smud;
	}
	
	public void setDSCLIUpdateDetail(DSCLIUpdateDetail dsud) {
		_dsud = dsud;
	}
	
	public void setXCLIUpdateDetail(XCLIUpdateDetail xud) {
		_xud = xud;
	}
	
	public void setTADDMUpdateDetail(TADDMUpdateDetail tud) {
		_tud = tud;
	}
	
	public void setWebsphereLibertyUpdateDetail(WebsphereLibertyUpdateDetail wud) {
		_wud = wud;
	}
	
	public void setMCPUpdateDetail(MCPUpdateDetail mcud) {
		_mcud = mcud;
	}
	
	public void setDB2UpdateDetail(DB2UpdateDetail db2ud) {
		_db2ud = db2ud;
	}
	
	public void setEfixUpdateDetail(EfixUpdateDetail efixud) {
		_efixud = efixud;
	}
	
	public void setPatchUpdateDetail(PatchUpdateDetail patchud) {
		_patchud = patchud;
	}
	
	public void setStatusMessage(String statusMessage) {
		_statusMessage = statusMessage;
	}
	
	/**
	 * Stores the value read by getLabelStatusMessage. It is kept apart from the message set by
	 * setStatusMessage.
	 */
	public void setLabelStatusMessage( String statusLabel){
		_labelStatusMessage = statusLabel;
	}
}
