/*
 * Loads the bundle's localised message strings into public static String fields through Eclipse
 * NLS. NLS matches each field name to a key in the properties bundle named by BUNDLE_NAME and
 * assigns its text. The static block fills the fields the first time the class is loaded, and
 * reloadMessages fills them again on demand.
 */
package com.ibm.servicestation.update;

import org.eclipse.osgi.util.NLS;

/**
 * Message bundle class
 */
public class Messages extends NLS {

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

    /**
     * Resolved as a properties resource path relative to the class loader; NLS picks the file for
     * the current locale.
     */
    private static final String BUNDLE_NAME = "com.ibm.servicestation.update.messages"; //$NON-NLS-1$

    /**
     * Each field name must match a key in the bundle exactly. NLS gives a field with no matching
     * key a placeholder text and not the real message.
     */
    public static String IBM;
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
    public static String update_service_download_db2;
    public static String update_service_download_websphereliberty;
    public static String update_service_download_efix;
    public static String update_service_download_patch;
    public static String update_service_apply_app;
    public static String update_service_apply_smcli;
    public static String update_service_apply_taddm;
    public static String update_service_apply_sensor;
    public static String update_service_apply_mcp;
    public static String update_service_apply_dscli;
    public static String update_service_apply_xcli;
    public static String update_service_apply_db2;
    public static String update_service_apply_websphereliberty;
    public static String update_service_apply_efix;
    public static String update_service_apply_patch;
    public static String job_created;
    public static String job_canceled;
    public static String health_ok;
    public static String health_unknown;
    public static String health_not_configured;
    public static String health_has_errors;
    public static String health_suspended;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Repeats the static block's call, so every field is overwritten with freshly loaded values.
     * Code that copied a string earlier keeps the old text.
     */
    public static void reloadMessages() {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
