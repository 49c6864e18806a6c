// Stand-in for the appliance feature service interface: the OSGi service of the appliance that
// lists its installed features.
package com.ibm.lwi.deployment.services;

public interface IFeatureServices {

    /** The installed features, each as "name_version:state" (state e.g. Enabled). */
    String[] getFeaturesList();
}
