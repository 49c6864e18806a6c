package com.ibm.servicestation.update.lwi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Container for information about a particular SSCompoment.XML instance
 */
public class ComponentDetail {
	/**
	 * Mutable holder for one component entry. Every string starts null and the file list starts
	 * empty.
	 */
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	
	/** Tags */
	public static final String ComponentTag = "component"; //$NON-NLS-1$
	/**
	 * Same value as FileNameTag, so the tag string alone does not say whether a component name or
	 * a file name is meant.
	 */
	public static final String NameTag = "name"; //$NON-NLS-1$
	public static final String ProductNameTag = "productName"; //$NON-NLS-1$
	public static final String VersionTag = "version"; //$NON-NLS-1$
	public static final String UpdateIdTag = "updateId"; //$NON-NLS-1$
	public static final String FileTag = "file"; //$NON-NLS-1$
	public static final String FileIdTag = "id"; //$NON-NLS-1$
	public static final String FileNameTag = "name"; //$NON-NLS-1$
	public static final String MinAppVersionTag = "minAppVersion"; //$NON-NLS-1$	
	public static final String AppliesToVersionPrefixTag = "appliesToVersionPrefix"; //$NON-NLS-1$	
	public static final String InstallSuccessStringTag = "installSuccessString"; //$NON-NLS-1$	
	
	// component names
	public static final String SMCLI_ComponentName = "Storage Manager CLI"; //$NON-NLS-1$
	public static final String TADDM_ComponentName = "TADDM"; //$NON-NLS-1$
	public static final String XCLI_ComponentName  = "XIV Storage Manager CLI"; //$NON-NLS-1$
		
	/** Name of the component */
	private String _name;
	
	/** Version of the component */
	private String _version;
	
	/** Product name of the component */
	private String _productName;
	
	/** UpdateId of the component */
	private String _updateId;
	
	/** MinAppVersion for this component */
	private String _minAppVersion;

	/** AppliesToVersionPrefix for this component */
	private String _appliesToVersionPrefix;

	/** Install success string for this component */
	private String _installSuccessString;
	
	/** List of files for this component*/
	private List<FileComponentDetail> _files;
	
	/**
	 * Construct for an empty object
	 */
	public ComponentDetail()
	{
		_name = null;
		_version = null;
		_productName = null;
		_updateId = null;
		_minAppVersion = null;
		_appliesToVersionPrefix = null;
		_installSuccessString = null;
		// Starts empty, not null, so dumpContents can iterate it. If setFiles later stores null,
		// dumpContents throws NullPointerException.
		_files = new ArrayList<FileComponentDetail> ();
	}
	
	/**
	 * @return the name associated with the component, or null
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * @return the version associated with the component, or null
	 */
	public String getVersion()
	{
		return _version;
	}
	
	/**
	 * @return the product name associated with the component, or null
	 */
	public String getProductName()
	{
		return _productName;
	}
	
	/**
	 * @return the update id associated with the component, or null
	 */
	public String getUpdateId()
	{
		return _updateId;
	}
	
	/**
	 * @return the minAppVersion associated with the component, or null
	 */
	public String getMinAppVersion()
	{
		return _minAppVersion;
	}
	
	/**
	 * @return the AppliesToVersionPrefix associated with the component, or null
	 */
	public String getAppliesToVersionPrefix()
	{
		return _appliesToVersionPrefix;
	}
	
	/**
	 * @return the SuccessInstallString associated with the component, or null
	 */
	public String getInstallSuccessString()
	{
		return _installSuccessString;
	}
	
	/**
	 * @return the files associated with the component
	 */
	public List<FileComponentDetail> getFiles()
	{
		// Returns the live list, not a copy; adding to it changes this component.
		return _files;
	}
	
	/**
	 * Set the name associated with the component
	 * @param name the name to use
	 */
	public void setName(String name)
	{
		_name = name;
	}
	
	/**
	 * Set the version associated with the component
	 * @param version the version to use
	 */
	public void setVersion(String version)
	{
		_version = version;
	}
	
	/**
	 * Set the product name associated with the component
	 * @param productName
	 */
	public void setProductName(String productName)
	{
		_productName = productName;
	}
	
	/**
	 * Set the update id associated with the component
	 * @param updateId
	 */
	public void setUpdateId(String updateId)
	{
		_updateId = updateId;
	}
	
	/**
	 * Set the minimum application version associated with the component
	 * @param minAppVersion
	 */
	public void setMinAppVersion(String minAppVersion)
	{
		_minAppVersion = minAppVersion;
	}
	
	/**
	 * Set the appliesToVersionPrefix associated with the component
	 * @param ver
	 */
	public void setAppliesToVersionPrefix(String ver)
	{
		_appliesToVersionPrefix = ver;
	}
	
	/**
	 * Set the InstallSuccessString associated with the component
	 * @param s
	 */
	public void setInstallSuccessString(String s)
	{
		_installSuccessString = s;
	}
	
	/**
	 * Set the files associated with the component
	 * @param files
	 */
	public void setFiles(List<FileComponentDetail> files)
	{
		// Stores the list by reference without a null check; the caller's list becomes this
		// component's list.
		_files = files;
	}
	
	/**
	 * Dump the contents of this ComponentDetail for debug purposes
	 * @return a String representing the contents
	 */
	public String dumpContents()
	{	
		// Debug output only. Null fields print as "null", and each file's dump is appended after
		// the component fields.
		String result = "\nComponentDetail:"; //$NON-NLS-1$
		result += "\n Name: " + _name; //$NON-NLS-1$
		result += "\n Version: " + _version; //$NON-NLS-1$
		result += "\n ProductName: " + _productName; //$NON-NLS-1$
		result += "\n UpdateId: " + _updateId; //$NON-NLS-1$
		result += "\n MinAppVersion: " + _minAppVersion; //$NON-NLS-1$
		result += "\n AppliesToVersion: " + _appliesToVersionPrefix; //$NON-NLS-1$
		result += "\n InstallSuccessString: " + _installSuccessString; //$NON-NLS-1$
		// The Iterator is raw, hence the cast below; the generic list type keeps the elements
		// FileComponentDetail.
		Iterator it = _files.iterator();
		while (it.hasNext())
		{
			FileComponentDetail fcd = (FileComponentDetail)it.next();
			result += fcd.dumpContents();
		}
		return result;
	}
}
