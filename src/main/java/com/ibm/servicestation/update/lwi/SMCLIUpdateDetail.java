package com.ibm.servicestation.update.lwi;

/**
 * Container for information about a particular available update
 */
public class SMCLIUpdateDetail extends TSAUpdateDetail {
	/**
	 * Unlike the plain subclasses, it has no populated constructor. All SMCLI-specific fields
	 * start null and are filled through setters.
	 */
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	
	/**
	 * Fixed abstract given to every instance by the constructor; any later setAbstract call
	 * replaces it.
	 */
	static final String SMCLI_DESCRIPTION = "Storage Manager Client (used for discovery)"; //$NON-NLS-1$
	
	/** product name used by ECC */
	private String _product = null;
	
	/** minAppVersion used by ECC */
	private String _minAppVersion = null;
	
	/** Filename for the tar file */
	private String _tarFilename = null;
	
	/** Filename for the client rpm */
	private String _clientFilename = null;

	/** Filename for the esm rpm */
	private String _esmFilename = null;
	
	/** Filename for the runtime rpm */
	private String _runtimeFilename = null;	
	
	/** Update Version, used for display purposes*/
	private String _displayVersion = null;	
	
	/**
	 * Creates an instance of UpdateDetail
	 */
	public SMCLIUpdateDetail()
	{
		super();
		// Runs after the superclass constructor, so it replaces whatever abstract that constructor
		// left.
		setAbstract(SMCLI_DESCRIPTION);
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
	 * @return the filename for the tar file
	 */
	public String getTarFilename()
	{
		// Each filename getter returns null until its setter is called. No filename is checked for
		// existence here.
		return _tarFilename;
	}
	
	/**
	 * @return the filename for the client rpm file 
	 */
	public String getClientFilename()
	{
		return _clientFilename;
	}
	
	/**
	 * @return the filename for the esm rpm file 
	 */
	public String getEsmFilename()
	{
		return _esmFilename;
	}
	
	/**
	 * @return the filename for the runtime rpm file 
	 */
	public String getRuntimeFilename()
	{
		return _runtimeFilename;
	}
	
	/**
	 * @return the version to use when the update is being applied 
	 */
	public String getDisplayVersion()
	{
		// Kept apart from the version held by TSAUpdateDetail, and may be null.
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
	 * Set the filename for the tar file
	 * @param filename the filename to use
	 */
	public void setTarFilename(String filename)
	{
		_tarFilename = filename;
	}
	
	/**
	 * Set the filename for the client file
	 * @param filename the filename to use
	 */
	public void setClientFilename(String filename)
	{
		_clientFilename = filename;
	}
	
	/**
	 * Set the filename for the esm file
	 * @param filename the filename to use
	 */
	public void setEsmFilename(String filename)
	{
		_esmFilename = filename;
	}
	
	/**
	 * Set the filename for the runtime rpm file
	 * @param filename the filename to use
	 */
	public void setRuntimeFilename(String filename)
	{
		_runtimeFilename = filename;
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
