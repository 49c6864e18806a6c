package com.ibm.servicestation.update.lwi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Container for information about the contents of a particular SSCompoment.XML file instance
 */
public class SSComponentDetail {
	/**
	 * Root of one SSComponent XML: the date from the root element plus one ComponentDetail per
	 * component.
	 */
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	
	/** Tags */
	public static final String DateTag = "date"; //$NON-NLS-1$
	/**
	 * XML names are case-sensitive, so this must match the root element exactly, including the
	 * lower-case c.
	 */
	public static final String RootTag = "SScomponents"; //$NON-NLS-1$
	   
	/** Date from the root */
	private String _date;
    
    /** List of compoents */
    private List<ComponentDetail> _components;
    
    /**
     * Constructor for an empty object
     */
    public SSComponentDetail()
    {
    	// The list starts empty, not null; _date stays null until setDate is called.
    	_components = new ArrayList<ComponentDetail> ();
    }
	
	/**
	 * @return the date associated with the SSComponents root node, or null
	 */
	public String getDate()
	{
		return _date;
	}
    
    /**
     * @return the list of components
     */
    public List<ComponentDetail> getComponents()
    {
    	// Returns the live list. If setComponents stores null, dumpContents throws
    	// NullPointerException.
    	return _components;
    }
    
    /**
     * Set the list of components associated with the object
     * @param components list of components
     */
    public void setComponents(List<ComponentDetail> components)
    {
    	_components = components;
    }
    
	/**
	 * Set the date associated with the SSComponents root node
	 * @param date the date to use
	 */
	public void setDate(String date)
	{
		_date = date;
	}
	
	/**
	 * Dump the contents of this SSComponentDetail for debug purposes
	 * @return a String representing the contents
	 */
	public String dumpContents()
	{	
		String result = "\nSSComponentDetail:"; //$NON-NLS-1$
		result += "\n Date: " + _date; //$NON-NLS-1$
		Iterator it = _components.iterator();
		while (it.hasNext())
		{
			ComponentDetail cd = (ComponentDetail)it.next();
			result += cd.dumpContents();
		}
		return result;
	}
    

}
