// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批量变更单工具.
 */
public class BatXBillHelper {

    /**
     * 列表勾选的分录 id：操作参数 "selectrows"（逗号分隔或 JSON 数组）；无则返回 null.
     */
    public static Set<Long> getSelectRows(OperateOption option) {
        String value = option == null ? null : option.getVariableValue("selectrows", null);
        if (value == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        for (String id : value.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (!id.isEmpty()) {
                ids.add(Long.valueOf(id));
            }
        }
        return ids.isEmpty() ? null : ids;
    }

    /** 变更方案的源单字段：表头 "field"，分录 "entry.field"，逗号分隔. */
    public static String getSrcFieldsByChangeModel(DynamicObject changeModel) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject field : changeModel.getDynamicObjectCollection("fieldentry")) {
            String entryName = field.getString("entryname");
            String fieldName = field.getString("fieldname");
            fields.add(entryName == null || entryName.isEmpty() ? fieldName : entryName + "." + fieldName);
        }
        return String.join(",", fields);
    }

    /**
     * 记录变更日志（msbd_changelog）：源单变更后所有字段中每个变化的表头字段、每个变化的分录字段（按分录 id 对应）一条.
     */
    public static void recChangeLog(List<DynamicObject> beforeBills, List<DynamicObject> afterBills, DynamicObject xBill) {
        Map<Object, DynamicObject> beforeMap = new HashMap<>();
        for (DynamicObject bill : beforeBills) {
            beforeMap.put(bill.getPkValue(), bill);
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject after : afterBills) {
            DynamicObject before = beforeMap.get(after.getPkValue());
            if (before == null) {
                continue;
            }
            for (Map.Entry<String, Object> field : after.values().entrySet()) {
                String name = field.getKey();
                Object value = field.getValue();
                if (!(value instanceof DynamicObjectCollection)) {
                    addLog(logs, xBill, after, null, name, before.get(name), value);
                    continue;
                }
                Map<Object, DynamicObject> beforeRows = new HashMap<>();
                for (DynamicObject row : before.getDynamicObjectCollection(name)) {
                    beforeRows.put(row.getPkValue(), row);
                }
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject beforeRow = beforeRows.get(row.getPkValue());
                    if (beforeRow == null) {
                        continue;
                    }
                    for (Map.Entry<String, Object> rowField : row.values().entrySet()) {
                        if (!(rowField.getValue() instanceof DynamicObjectCollection)) {
                            addLog(logs, xBill, after, row.getPkValue(), rowField.getKey(),
                                    beforeRow.get(rowField.getKey()), rowField.getValue());
                        }
                    }
                }
            }
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    private static void addLog(List<DynamicObject> logs, DynamicObject xBill, DynamicObject srcBill, Object entryId,
            String field, Object oldValue, Object newValue) {
        String oldText = toText(oldValue);
        String newText = toText(newValue);
        if (Objects.equals(oldText, newText)) {
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msbd_changelog");
        log.set("xbillid", xBill.getPkValue());
        log.set("xbillno", xBill.getString("billno"));
        log.set("srcentity", srcBill.getDynamicObjectType().getName());
        log.set("srcbillid", srcBill.getPkValue());
        log.set("srcbillno", srcBill.getString("billno"));
        log.set("entryid", entryId);
        log.set("field", field);
        log.set("oldvalue", oldText);
        log.set("newvalue", newText);
        logs.add(log);
    }

    /** 基础资料取 id，数值去掉末尾的 0，日期同存储格式 yyyy-MM-dd HH:mm:ss. */
    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value instanceof Date ? Values.format((Date) value) : value == null ? null : value.toString();
    }
}
