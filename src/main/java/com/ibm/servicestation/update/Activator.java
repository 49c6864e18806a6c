/*
 * Manages this update bundle's lifecycle and exposes the running instance and its BundleContext
 * through static fields. On start it primes the web service connection pool, makes sure the JVM
 * prefers the IPv4 stack, and, if application update data is left on disk, cleans it up and
 * removes old application plug-ins. On stop it clears the shared instance and refreshes the
 * UpdateApplier context listener before handing off to the superclass.
 */
package com.ibm.servicestation.update;

import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.applier.UpdateApplier;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class.
 */
public class Activator extends Plugin {

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Set only in start, so getContext returns null until the framework has started this bundle.
     */
    private static BundleContext context_;
    // The shared instance.
    private static Activator    plugin_;

    public static BundleContext getContext() {
        return context_;
    }

    /**
     * The constructor
     */
    public Activator() {
        // Set here as well as in start, so getDefault returns this object as soon as the framework
        // constructs it.
        plugin_ = this;
        if (logger.isDebugEnabled())
            logger.debug(this.getClass().getCanonicalName()
                    + ": instance created.");
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        // The superclass start runs first, so the Plugin base is initialised before the static
        // fields are published and any update work begins.
        super.start(context);
        context_ = context;
        plugin_ = this;

        logger.debug("Before priming WS pool.", context.getBundle().getSymbolicName());
        // Prime the Web Service connection pool!
        UpdateOrderContext.primeWebServicePool(3);
        logger.debug("After priming WS pool.", context.getBundle().getSymbolicName());

        prepareConnectionSettings();

        // Check the application update data directory during startup to
        // detect a just applied application update.
        try {
            // Leftover update data on disk means an application update was just applied. Cleanup
            // runs only in that case; on a normal start nothing is deleted.
            if (UpdateHelpers.getAppUpdateDataDirectory().exists()) {
                logger.info("An application update has just been applied; cleaning up the update data...");
                UpdateHelpers.cleanAppUpdateData();

                // Detection of old application plug-ins to delete.
                try {
                    // This has its own try block, so a failure while removing plug-ins is only a
                    // warning and the outer handler does not also log it as an error.
                    logger.info("Detection and remotion of old application plug-ins will be performed now.");
                    UpdateApplication.removeOldAppPlugins();
                } catch (Exception e) {
                    logger.warn("An error occurred while trying to delete old application plug-ins.", e);
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failed cleanup never stops the bundle from
            // starting.
            logger.error(
                    "Unexpected error during the update data detection or remotion.",
                    e);
        }

        if (logger.isDebugEnabled())
            logger.debug("Plugin com.ibm.servicestation.update.lwi started",
                    context.getBundle().getSymbolicName());
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        plugin_ = null;

        // Update the UpdateApplier context listener before the plugin stops.
        try {
            // Runs before super.stop, while the bundle is still active; a failure is logged so
            // that stop still completes.
            UpdateApplier.updateContextListener();
        } catch (Exception e) {
            logger.error(
                    "Unexpected error while trying to update the UpdateApplier (ContextListener).",
                    e);
        }

        super.stop(context);

        if (logger.isDebugEnabled())
            logger.debug("Plugin com.ibm.servicestation.update.lwi stopped",
                    context.getBundle().getSymbolicName());
    }

    /**
     * Returns the shared instance.
     */
    public static Activator getDefault() {
        return plugin_;
    }

    /**
     * Prepare the connection : set JVM property 'java.net.preferIPv4Stack'.
     */
    private void prepareConnectionSettings() {

        String IPV4_STACK_PREFERENCE = "java.net.preferIPv4Stack";

        try{
            // Boolean.parseBoolean returns false for null and for any text other than "true" in
            // any letter case. So an unset property, or a value such as "yes", is replaced with
            // "true", while "TRUE" is left as it is.
            boolean hasIPV4StackPreferenceFlag = Boolean.parseBoolean(System.getProperty(IPV4_STACK_PREFERENCE));

            if(!hasIPV4StackPreferenceFlag)
            {
                logger.info("Enabling JVM property: '"+IPV4_STACK_PREFERENCE+"'.");
                System.setProperty(IPV4_STACK_PREFERENCE, "true");
            }
            else
            {
                logger.info("JVM property detected enabled as expected: '"+IPV4_STACK_PREFERENCE+"'.");
            }

        }catch(Exception e)
        {
            // The exception is joined into the message text and not passed as a throwable, so no
            // stack trace is logged.
            logger.error("Error setting JVM property ('"+IPV4_STACK_PREFERENCE+"')." + e);
        }
    }

    // The plugin identifier.
    public static final String PLUGIN_ID = "com.ibm.servicestation.update.lwi";

}
