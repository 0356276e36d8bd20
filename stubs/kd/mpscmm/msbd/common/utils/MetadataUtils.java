// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataUtils {

    /** 是否变更单：有变更方案以它为变更单（msbd_changemodel.xentity）. */
    public static boolean isChangeBill(String entity) {
        return QueryServiceHelper.exists("msbd_changemodel", new QFilter("xentity", "=", entity).toArray());
    }

    /** 对象的类型是否有该属性. */
    public static boolean checkProperty(DynamicObject object, String property) {
        return object.getDynamicObjectType().getProperty(property) != null;
    }
}
