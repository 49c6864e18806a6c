// Stand-in for the ECC update-service client (backed by a local update repository): the
// registration profile, whose entity id is the "entityId" setting of eccBase.properties.
package com.ibm.ecc.common;

public class ProfileContext {

    /** The stand-in has a single profile, the settings in eccBase.properties: nothing to choose. */
    public void associateWithDefaultProfile() {
    }

    /** The appliance's registration id, null when it is not registered. */
    public String getEntityId() throws ECCException {
        String id = new Config(Config.BASE_PROPERTIES).getProperty(Config.ENTITY_ID);
        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        return id.trim();
    }
}
