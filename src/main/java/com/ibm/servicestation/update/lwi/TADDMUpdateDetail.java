package com.ibm.servicestation.update.lwi;

/**
 * Container for information about a particular available update
 */
public class TADDMUpdateDetail extends TSAUpdateDetail {
	/**
	 * Like the SMCLI detail, it has no populated constructor. TADDM-specific fields start null and
	 * are set one by one.
	 */
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	
	/**
	 * Fixed abstract set by the constructor; a later setAbstract call replaces it.
	 */
	static final String TADDM_DESCRIPTION = "Tivoli Application Dependency Discovery Manager";
	
	/** product name used by ECC */
	private String _product = null;
	
	/** minAppVersion used by ECC */
	private String _minAppVersion = null;
	
	/** appliesToVersionPrefix used by ECC */
	private String _appliesToVersionPrefix = null;
	
	/** Filename for the zip file */
	private String _zipFilename = null;
	
	/** Filename for the log file */
	private String _logFilename = null;

	/** The install_successful string */
	private String _installSuccessString = null;
	
	/** The install_cmd string */
	private String _installCmd = null;
	
	/** Update Version, used for display purposes*/
	private String _displayVersion = null;	
	
	/**
	 * Creates an instance of UpdateDetail
	 */
	public TADDMUpdateDetail()
	{
		super();
		// Runs after the superclass constructor, so it overrides any abstract set there.
		setAbstract(TADDM_DESCRIPTION);
	}

	/**
	 * Get the product name used by ECC
	 * @return the product name to use
	 */
	public String getProduct()
	{
		return _product;
	}
	
	/**
	 * Get the minAppVersion used by ECC
	 * @return the minAppVersion to use
	 */
	public String getMinAppVersion()
	{
		return _minAppVersion;
	}
	
	/**
	 * Get the appliesToVersionPrefix used by ECC
	 * @return the appliesToVersionPrefix to use
	 */
	public String getAppliesToVersionPrefix()
	{
		// Stored as given; this class does no prefix matching itself.
		return _appliesToVersionPrefix;
	}
	
	/**
	 * @return the filename for the zip file
	 */
	public String getZipFilename()
	{
		return _zipFilename;
	}
	
	/**
	 * @return the filename for the log file
	 */
	public String getLogFilename()
	{
		return _logFilename;
	}
	
	/**
	 * @return the install cmd
	 */
	public String getInstallCmd()
	{
		// Returned exactly as stored; no quoting or checking of the command happens here.
		return _installCmd;
	}
	
	/**
	 * @return the install successful string
	 */
	public String getInstallSuccessString()
	{
		// Null until set; nothing in this class compares it against install output.
		return _installSuccessString;
	}
	
	/**
	 * @return the version to use when the update is being applied 
	 */
	public String getDisplayVersion()
	{
		// Kept apart from the version in TSAUpdateDetail, and may be null.
		return _displayVersion;
	}

	/**
	 * Set the product name used by ECC
	 * @param product the product name to use
	 */
	public void setProduct(String product)
	{
		_product = product;
	}
	
	/**
	 * Set the minAppVersion used by ECC
	 * @param version the minAppVersion to use
	 */
	public void setMinAppVersion(String version)
	{
		_minAppVersion = version;
	}
	
	/**
	 * Set the appliesToVersionPrefix used by ECC
	 * @param version the appliesToVersionPrefix to use
	 */
	public void setAppliesToVersionPrefix(String version)
	{
		_appliesToVersionPrefix = version;
	}
	
	/**
	 * Set the filename for the zip file
	 * @param filename the filename to use
	 */
	public void setZipFilename(String filename)
	{
		_zipFilename = filename;
	}
	
	/**
	 * Set the filename for the log file
	 * @param filename the filename to use
	 */
	public void setLogFilename(String filename)
	{
		_logFilename = filename;
	}
	
	/**
	 * Set the install cmd string to use
	 * @param cmd
	 */
	public void setInstallCmd(String cmd)
	{
		_installCmd = cmd;
	}
	
	/**
	 * Set the install success string to use
	 * @param s
	 */
	public void setInstallSuccessString(String s)
	{
		_installSuccessString = s;
	}
	
	/**
	 * Set the version to be used when the update is being applied, or null
	 * @param version
	 */
	public void setDisplayVersion(String version)
	{
		_displayVersion = version;
	}

}
