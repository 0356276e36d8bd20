// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 调价单工具：扩展字段 f 在调价单上为 f_src（原值）和 f_adj（调后值）.
 */
public class PriceAdjustHelper {

    /** 调价单分录上的扩展字段（以 _adj、_src 结尾）. */
    public static List<String> getOnPreparePropertyFields(String entity) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty entry : MetadataServiceHelper.getDataEntityType(entity).getProperties()) {
            if (entry instanceof EntryProp) {
                for (IDataEntityProperty p : ((EntryProp) entry).getItemType().getProperties()) {
                    if (p.getName().endsWith("_adj") || p.getName().endsWith("_src")) {
                        fields.add(p.getName());
                    }
                }
            }
        }
        return fields;
    }

    /** 不参与扩展回写的字段. */
    public static Set<String> getExtWritebackExcludeFields(String[] headFields, String[] ignoreFields, String[] entryFields) {
        Set<String> fields = new HashSet<>();
        for (String[] names : new String[][] { headFields, ignoreFields, entryFields }) {
            if (names != null) {
                fields.addAll(List.of(names));
            }
        }
        return fields;
    }

    /**
     * 价目表分录名 -> 扩展字段 f（调价单有 f_src 和 f_adj，且不在 excludeFields 中）.
     */
    public static Map<String, List<String>> getExtFiledGroupByFieldPropertyParent(String adjustEntity, String priceEntity,
            Set<String> excludeFields) {
        Set<String> adjustFields = new HashSet<>();
        DynamicObjectType adjustType = MetadataServiceHelper.getDataEntityType(adjustEntity);
        for (IDataEntityProperty p : adjustType.getProperties()) {
            adjustFields.add(p.getName());
            if (p instanceof EntryProp) {
                for (IDataEntityProperty rowProperty : ((EntryProp) p).getItemType().getProperties()) {
                    adjustFields.add(rowProperty.getName());
                }
            }
        }
        Map<String, List<String>> fieldsByEntry = new LinkedHashMap<>();
        for (IDataEntityProperty entry : MetadataServiceHelper.getDataEntityType(priceEntity).getProperties()) {
            if (entry instanceof EntryProp) {
                for (IDataEntityProperty p : ((EntryProp) entry).getItemType().getProperties()) {
                    String name = p.getName();
                    if (!excludeFields.contains(name) && adjustFields.contains(name + "_src")
                            && adjustFields.contains(name + "_adj")) {
                        fieldsByEntry.computeIfAbsent(entry.getName(), k -> new ArrayList<>()).add(name);
                    }
                }
            }
        }
        return fieldsByEntry;
    }

    /**
     * 调价回写价目表：cusMap "entityid" 价目表标识，"bills" 调价单，"pricefield" 回写字段.
     * 调价行按 srcpriceentryid 找到价目表（purpricelist）的价格行，字段 f 取调价行的 adj+f（无则取 f），
     * 扩展字段 f 取 f_adj. 返回改过的价目表（未保存）.
     */
    public static List<DynamicObject> priceWriteBack(Map<String, Object> cusMap) {
        String priceEntity = (String) cusMap.get("entityid");
        DynamicObject[] bills = (DynamicObject[]) cusMap.get("bills");
        String[] priceFields = (String[]) cusMap.get("pricefield");
        Map<Object, DynamicObject> priceLists = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (IDataEntityProperty entry : bill.getDynamicObjectType().getProperties()) {
                if (!(entry instanceof EntryProp)) {
                    continue;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                    long priceEntryId = row.getLong("srcpriceentryid");
                    DynamicObject priceListRef = row.getDynamicObject("purpricelist");
                    if (priceEntryId == 0L || priceListRef == null) {
                        continue;
                    }
                    DynamicObject priceList = priceLists.computeIfAbsent(priceListRef.getPkValue(),
                            pk -> BusinessDataServiceHelper.loadSingle(pk, priceEntity));
                    DynamicObjectCollection priceRows = priceList.getDynamicObjectCollection("priceentryentity");
                    for (DynamicObject priceRow : priceRows) {
                        if (priceRow.getLong("id") == priceEntryId) {
                            writeRow(row, priceRow, priceFields);
                            break;
                        }
                    }
                }
            }
        }
        return new ArrayList<>(priceLists.values());
    }

    private static void writeRow(DynamicObject row, DynamicObject priceRow, String[] priceFields) {
        for (String field : priceFields) {
            if (row.containsProperty("adj" + field)) {
                priceRow.set(field, row.get("adj" + field));
            } else if (row.containsProperty(field)) {
                priceRow.set(field, row.get(field));
            }
        }
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p.getName().endsWith("_adj")) {
                priceRow.set(p.getName().substring(0, p.getName().length() - 4), row.get(p.getName()));
            }
        }
    }
}
