// Stand-in for the host platform: entity types built from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
