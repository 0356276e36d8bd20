// Stand-in for the host platform: saves copies into the in-memory store; new bills and rows get ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            Store.save(bill);
        }
        return dataEntities;
    }
}
