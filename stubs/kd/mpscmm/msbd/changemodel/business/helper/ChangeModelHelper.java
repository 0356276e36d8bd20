// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 变更方案（msbd_changemodel：srcentity、xentity、isbatch、isrowcancel，
 * 字段分录 fieldentry：entryname、fieldname、canwriteback）.
 */
public class ChangeModelHelper {

    /** 变更单的变更方案（非批量）. */
    public static DynamicObject getChangeModel4XBill(String xEntity) {
        return getChangeModel(xEntity, false);
    }

    /** 批量变更单的变更方案. */
    public static DynamicObject getChangeModel4BatchXBill(String entity) {
        return getChangeModel(entity, true);
    }

    /** 变更单是否按行取消；无变更方案为 false. */
    public static Boolean isRowCancel(String entity) {
        DynamicObject model = getChangeModel4XBill(entity);
        return model != null && model.getBoolean("isrowcancel");
    }

    /** 变更方案允许变更单回写的分录字段. */
    public static String[] getCanWritebackProperty(DynamicObjectType xBillType, String entryKey) {
        List<String> fields = new ArrayList<>();
        DynamicObject model = getChangeModel4XBill(xBillType.getName());
        if (model != null && model.getDynamicObjectCollection("fieldentry") != null) {
            for (DynamicObject field : model.getDynamicObjectCollection("fieldentry")) {
                if (entryKey.equals(field.getString("entryname")) && field.getBoolean("canwriteback")) {
                    fields.add(field.getString("fieldname"));
                }
            }
        }
        return fields.toArray(new String[0]);
    }

    private static DynamicObject getChangeModel(String xEntity, boolean batch) {
        for (DynamicObject model : BusinessDataServiceHelper.load("msbd_changemodel", "id",
                new QFilter("xentity", "=", xEntity).toArray())) {
            if (model.getBoolean("isbatch") == batch) {
                return model;
            }
        }
        return null;
    }
}
