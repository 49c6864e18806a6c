// Stand-in for the appliance feature service interface: the OSGi service of the appliance that
// installs and updates its features from an update site and lists the installed ones.
package com.ibm.lwi.deployment.services;

public interface IFeatureServices {

    /** Updates an installed feature to that version from the site; 0 on success, else see getErrorMsg. */
    long update(String featureId, String version, String siteUrl);

    /** Installs a feature of that version from the site into the target; 0 on success, else see getErrorMsg. */
    long install(String featureId, String version, String siteUrl, String targetPath);

    /** The message of the last failed update or install. */
    String getErrorMsg();

    /** The installed features, each as "name_version:state" (state e.g. Enabled). */
    String[] getFeaturesList();
}
