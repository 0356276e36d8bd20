// Stand-in for the host platform: flat queries over the in-memory store (kd.bos.host.Query).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<Row> rows = new ArrayList<>();
        // orderBys is ignored: rows keep store order, unlike the platform, which sorts by it.
        Query.rows(entityName, selectFields, filters).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = Query.rows(entityName, selectFields, filters);
        DynamicObjectType type = new DynamicObjectType(entityName);
        if (!rows.isEmpty()) {
            rows.get(0).keySet().forEach(alias -> type.addProperty(new DynamicProperty(alias, type, null, null)));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> values : rows) {
            DynamicObject row = result.addNew();
            values.forEach(row::set);
        }
        return result;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        // orderBys and top are ignored; the platform sorts the keys and caps them at top.
        Query.load(entityName, filters).forEach(bill -> ids.add(bill.getPkValue()));
        return new ArrayList<>(ids);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.load(entityName, filters).isEmpty();
    }
}
