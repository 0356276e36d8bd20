// Stand-in for the host platform: the type of a bill or base data entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The app is the part of the entity name before "_". */
    public String getAppId() {
        int index = getName().indexOf('_');
        return index > 0 ? getName().substring(0, index) : null;
    }

    /**
     * Unlike the platform, which reads the main org from metadata, this stub only checks for an
     * "org" property.
     */
    public String getMainOrg() {
        return getProperty("org") != null ? "org" : null;
    }
}
