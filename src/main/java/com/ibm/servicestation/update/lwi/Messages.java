/*
 * Holds the translatable strings for the update service as public static fields filled by Eclipse
 * NLS from the resource bundle. The bundle is loaded once when the class initializes, and
 * reloadMessages() can be called later to load it again. Each field is matched to a bundle key of
 * exactly the same name. Renaming a field therefore requires renaming its key.
 */
package com.ibm.servicestation.update.lwi;

import org.eclipse.osgi.util.NLS;

/**
 * Resource messages for Update Service
 */
public class Messages extends NLS {
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	
    /**
     * Base name of the properties bundle that NLS resolves through this class's class loader.
     */
    private static final String BUNDLE_NAME = "com.ibm.servicestation.update.lwi.messages";//$NON-NLS-1$
    
    // Plugin messages
    public static String IBM;                               
    
    // Update messages
    public static String no_service;
    public static String plugin_starting;
    public static String plugin_started;
    public static String plugin_stopping;
    public static String plugin_stopped;
    public static String plugin_stop_error;
    public static String service_updated;
    public static String service_activate;
    public static String service_deactivate;
    public static String update_service_ready;
    public static String update_service_updating;
    public static String update_service_checking;
    public static String update_update_job;
	public static String update_restart_job;
	public static String update_checking_job;
	public static String update_available;
    public static String update_service_download_app;
    public static String update_service_download_smcli;
    public static String update_service_download_taddm;
    public static String update_service_download_sensor;
    public static String update_service_download_mcp;
    public static String update_service_download_dscli;
    public static String update_service_download_xcli;
    public static String update_service_apply_app;
    public static String update_service_apply_smcli;
    public static String update_service_apply_taddm;
    public static String update_service_apply_sensor;
    public static String update_service_apply_mcp;
    public static String update_service_apply_dscli;
    public static String update_service_apply_xcli;
    public static String job_created;
    public static String job_canceled;
                
	// Service health
	public static String health_ok;
	public static String health_unknown;
	public static String health_not_configured;
	public static String health_has_errors;
	public static String health_suspended;
    
    final static long serialVersionUID = 10000L;

	static {
		// Loading at class initialization means the fields are already filled by the time any of
		// them is first read.
		reloadMessages();
	}
	
	//Sets the translatable messages
	public static void reloadMessages()
	{
		// NLS uses reflection to assign each public static String field the bundle value whose key
		// equals the field's name.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}	
}
