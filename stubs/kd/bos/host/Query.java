// Stand-in for the host platform's query engine over the in-memory store. A query gives one row per
// combination of the entry rows that its selected and filtered paths pass through (an empty entry gives one
// row of nulls); a filter on an entry path keeps only the matching rows.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** The records of the entity that some combination of entry rows lets pass every filter. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : Store.all(entity)) {
            if (!contexts(bill, prefixes(Store.type(entity), List.of(), filters), filters).isEmpty()) {
                bills.add(bill);
            }
        }
        return bills;
    }

    /** Flat rows, keyed by alias: "path", "path alias" or "path as alias". */
    public static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters) {
        Map<String, String> select = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                select.put(words[words.length - 1], words[0]);
            }
        }
        MainEntityType type = Store.type(entity);
        Set<String> prefixes = prefixes(type, select.values(), filters);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : Store.all(entity)) {
            for (Map<String, DynamicObject> context : contexts(bill, prefixes, filters)) {
                Map<String, Object> row = new LinkedHashMap<>();
                select.forEach((alias, path) -> row.put(alias, value(context, path)));
                rows.add(row);
            }
        }
        return rows;
    }

    private static Set<String> prefixes(MainEntityType type, java.util.Collection<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                all.addAll(filter.paths());
            }
        }
        Set<String> prefixes = new LinkedHashSet<>();
        for (String path : all) {
            DynamicObjectType current = type;
            String prefix = "";
            for (String segment : path.trim().split("\\.")) {
                IDataEntityProperty p = current == null ? null : current.getProperty(segment);
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                if (p instanceof EntryProp) {
                    prefixes.add(prefix);
                    current = ((EntryProp) p).getItemType();
                } else {
                    current = p == null ? null : ((DynamicProperty) p).getRefType();
                }
            }
        }
        return prefixes;
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject bill, Set<String> prefixes, QFilter[] filters) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        Map<String, DynamicObject> root = new LinkedHashMap<>();
        root.put("", bill);
        contexts.add(root);
        List<String> ordered = new ArrayList<>(prefixes);
        ordered.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        for (String prefix : ordered) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                Object rows = walk(context, prefix);
                if (rows instanceof List && !((List<?>) rows).isEmpty()) {
                    for (Object row : (List<?>) rows) {
                        Map<String, DynamicObject> more = new LinkedHashMap<>(context);
                        more.put(prefix, (DynamicObject) row);
                        next.add(more);
                    }
                } else {
                    Map<String, DynamicObject> more = new LinkedHashMap<>(context);
                    more.put(prefix, null);
                    next.add(more);
                }
            }
            contexts = next;
        }
        List<Map<String, DynamicObject>> passed = new ArrayList<>();
        for (Map<String, DynamicObject> context : contexts) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && (filter == null || filter.test(path -> value(context, path)));
            }
            if (pass) {
                passed.add(context);
            }
        }
        return passed;
    }

    /** Follows the path from the deepest entry row of the context that it passes through. */
    private static Object walk(Map<String, DynamicObject> context, String path) {
        String anchor = "";
        for (String prefix : context.keySet()) {
            if (!prefix.equals(path) && path.startsWith(prefix + ".") && prefix.length() > anchor.length()) {
                anchor = prefix;
            }
        }
        if (context.containsKey(path)) {
            return context.get(path);
        }
        Object current = context.get(anchor);
        for (String segment : (anchor.isEmpty() ? path : path.substring(anchor.length() + 1)).split("\\.")) {
            DynamicObject object = current instanceof DynamicObject ? (DynamicObject) current : null;
            current = object == null ? null : object.get(segment);
            // A declared decimal that a record doesn't hold reads 0, as on the object itself.
            if (object != null && current == null && FieldTypes.isDecimal(segment)) {
                current = BigDecimal.ZERO;
            }
        }
        return current;
    }

    /** A path's value; a reference gives its id. */
    static Object value(Map<String, DynamicObject> context, String path) {
        Object value = walk(context, path.trim());
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof List ? null : value;
    }
}
