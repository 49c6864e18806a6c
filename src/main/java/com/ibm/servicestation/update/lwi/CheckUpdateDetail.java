package com.ibm.servicestation.update.lwi;

import java.util.Calendar;

/**
 * Container for information about whether an update is available
 */
public class CheckUpdateDetail {
	/**
	 * Plain holder written by CheckUpdateJob. It stores what it is given without checks or copies,
	 * so every reference field may be null.
	 */
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	
	/**
	 * Indicates whether an update is available (or not) 
	 */
	private boolean _updateAvailable;
	
	/**
	 * Indicates whether the check for updates failed
	 */
	private boolean _updateCheckFailed;
	
	/**
	 * Indicates when the check for updates was last executed
	 */
	private Calendar _lastUpdateCheck;
	
	/**
	 * Details of the Application update
	 */
	private ApplicationUpdateDetail _aud;
	
	/**
	 * Details of the Sensor update
	 */
	private SensorUpdateDetail _sud;
	
	/**
	 * Details of the SMCLI update
	 */
	private SMCLIUpdateDetail _smud;
	
	/**
	 * Details of the DSCLI update
	 */
	private DSCLIUpdateDetail _dsud;
	
	/**
	 * Details of the XCLI update
	 */
	private XCLIUpdateDetail _xud;
	
	/**
	 * Details of the TADDM update
	 */
	private TADDMUpdateDetail _tud;
	
	/**
	 * The status message accompanying the result
	 */
	private String _statusMessage;
	
	/**
	 * Creates an instance of CheckUpdateDetail
	 */
	public CheckUpdateDetail()
	{
		// The defaults mean no check has run yet: no update, no failure, no check time and no
		// details.
		_updateAvailable = false;
		_updateCheckFailed = false;
		_lastUpdateCheck = null;
		_aud  = null;
		_sud  = null;
		_smud = null;
		_dsud = null;
		_xud  = null;
		_tud  = null;
		_statusMessage = null;
	}
	
	/**
	 * Creates an instance of CheckUpdateDetail populated with values
	 * @param updateAvailable true if an update is available, false otherwise
	 * @param updateCheckFailed true if check for updates failed
	 * @param lastUpdateCheck the date/time at which the last update check was executed
	 * @param statusMessage the message accompanying the result
	 */
	public CheckUpdateDetail(boolean updateAvailable, boolean updateCheckFailed, Calendar lastUpdateCheck, ApplicationUpdateDetail aud, 
				SensorUpdateDetail sud, SMCLIUpdateDetail smud, DSCLIUpdateDetail dsud, XCLIUpdateDetail xud, TADDMUpdateDetail tud, String statusMessage)
	{
		// Values are kept as passed. Nothing here makes updateAvailable agree with which detail
		// objects are non-null.
		_updateAvailable = updateAvailable;
		_updateCheckFailed = updateCheckFailed;
		_lastUpdateCheck = lastUpdateCheck;
		_aud = aud;
		_sud = sud;
		_smud = smud;
		_dsud = dsud;
		_xud = xud;
		_tud = tud;
		_statusMessage = statusMessage;
	}
	
	/**
	 * @return true if the update available
	 */
	public boolean isUpdateAvailable()
	{
		// Independent of getUpdateCheckFailed. CheckUpdateJob leaves this flag unchanged when a
		// check throws, so it may still hold an earlier result.
		return _updateAvailable;
	}
	
	/**
	 * @return true if the check for updates failed
	 */
	public boolean getUpdateCheckFailed()
	{
		return _updateCheckFailed;
	}
	
	/**
	 * @return the date/time of the last update check
	 */
	public Calendar getLastUpdateCheck()
	{
		// Null until a check has finished. CheckUpdateJob sets it in a finally block, so it is
		// also set after a failed check.
		return _lastUpdateCheck;
	}
	
	/**
	 * @return the application update details
	 */
	public ApplicationUpdateDetail getApplicationUpdateDetail()
	{
		// Null unless an application update was found. CheckUpdateJob resets the six details to
		// null at the start of each run and sets at most one of them.
		return _aud; 
	}
	
	/**
	 * @return the sensor update details
	 */
	public SensorUpdateDetail getSensorUpdateDetail()
	{
		return _sud; 
	}
	
	/**
	 * @return the SMCLI update details
	 */
	public SMCLIUpdateDetail getSMCLIUpdateDetail()
	{
		return _smud; 
	}
	
	/**
	 * @return the DSCLI update details
	 */
	public DSCLIUpdateDetail getDSCLIUpdateDetail()
	{
		return _dsud; 
	}
	
	/**
	 * @return the XCLI update details
	 */
	public XCLIUpdateDetail getXCLIUpdateDetail()
	{
		return _xud; 
	}
	
	/**
	 * @return the TADDM update details
	 */
	public TADDMUpdateDetail getTADDMUpdateDetail()
	{
		return _tud; 
	}
	
	/**
	 * @return the status associated with the update check
	 */
	public String getStatusMessage()
	{
		return _statusMessage;
	}
	
	/**
	 * Sets the flag indicating whether an update is available or not
	 * @param updateAvailable true to indicate the update is available, false otherwise
	 */
	public void setUpdateAvailable(boolean updateAvailable)
	{
		_updateAvailable = updateAvailable;
	}
	
	/**
	 * Sets the time at which the last update check was executed
	 * @param lastUpdateCheck the date/time
	 */
	public void setLastUpdateCheck(Calendar lastUpdateCheck)
	{
		// The Calendar is held by reference, so later changes to the caller's object show through
		// getLastUpdateCheck.
		_lastUpdateCheck = lastUpdateCheck;
	}
	
	/**
	 * Sets the flag indicating whether the update check failed
	 * @param updateCheckFailed true if the update check failed, false otherwise
	 */
	public void setUpdateCheckFailed(boolean updateCheckFailed)
	{
		_updateCheckFailed = updateCheckFailed;
	}
	
	/**
	 * Sets the application update detail
	 * @param aud 
	 */
	public void setApplicationUpdateDetail(ApplicationUpdateDetail aud)
	{
		_aud = aud;
	}
	
	/**
	 * Sets the sensor update detail
	 * @param sud 
	 */
	public void setSensorUpdateDetail(SensorUpdateDetail sud)
	{
		_sud = sud;
	}
	
	/**
	 * Sets the SMCLI update detail
	 * @param smud 
	 */
	public void setSMCLIUpdateDetail(SMCLIUpdateDetail smud)
	{
		_smud = smud;
	}
	
	/**
	 * Sets the DSCLI update detail
	 * @param dsud 
	 */
	public void setDSCLIUpdateDetail(DSCLIUpdateDetail dsud)
	{
		_dsud = dsud;
	}
	
	/**
	 * Sets the XCLI update detail
	 * @param xud 
	 */
	public void setXCLIUpdateDetail(XCLIUpdateDetail xud)
	{
		_xud = xud;
	}
	
	/**
	 * Sets the TADDM update detail
	 * @param tud 
	 */
	public void setTADDMUpdateDetail(TADDMUpdateDetail tud)
	{
		_tud = tud;
	}
	
	/**
	 * Sets the status information associated with the update check result.
	 * @param statusMessage the status information
	 */
	public void setStatusMessage(String statusMessage)
	{
		_statusMessage = statusMessage;
	}

}
