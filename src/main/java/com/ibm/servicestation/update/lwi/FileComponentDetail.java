package com.ibm.servicestation.update.lwi;

/**
 * Container for information about a particular SSCompoment.XML file instance
 */
public class FileComponentDetail {
	/**
	 * Holder for one file entry: an id naming its role and a filename. Both stay null until set,
	 * since no constructor sets them.
	 */
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	
	/** File ids for SMCLI */
	public static final String SMCLI_TarFileId = "smcli_tar"; //$NON-NLS-1$
	public static final String SMCLI_ClientFileId = "smcli_client_rpm"; //$NON-NLS-1$
	public static final String SMCLI_EsmFileId = "smcli_esm_rpm"; //$NON-NLS-1$
	public static final String SMCLI_RuntimeId = "smcli_runtime_rpm"; //$NON-NLS-1$
	
	/** File ids for TADDM */
	public static final String TADDM_ZipFileId = "taddm_zip"; //$NON-NLS-1$
	public static final String TADDM_InstallCmd = "taddm_install_cmd"; //$NON-NLS-1$
	public static final String TADDM_InstallLog = "taddm_install_log"; //$NON-NLS-1$

	/** File ids for XCLI */
	public static final String XCLI_PayloadFileId = "xcli_payload"; //$NON-NLS-1$
	
	/** Id of the file */
	String _id;
	
	/** Filename for the file */
	String _name;
	
	/**
	 * Get the file id associated with the file component
	 * @return the id associated with the file component, or null
	 */
	public String getId()
	{
		// Null until setId is called.
		return _id;
	}
	
	/**
	 * Get the file name associated with the file component
	 * @return the filename associated with the file component, or null
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Set the id associated with the file component
	 * @param id the id to use
	 */
	public void setId(String id)
	{
		_id = id;
	}
	
	/**
	 * Set the name associated with the file component
	 * @param name the name to use
	 */
	public void setName(String name)
	{
		_name = name;
	}
	
	/**
	 * Dump the contents of this FileComponentDetail for debug purposes
	 * @return a String representing the contents
	 */
	public String dumpContents()
	{	
		// Debug output only; a null id or name prints as "null".
		String result = "\nFileComponentDetail:"; //$NON-NLS-1$
		result += "\n Id: " + _id; //$NON-NLS-1$
		result += "\n Name: " + _name; //$NON-NLS-1$
		return result;
	}

}
