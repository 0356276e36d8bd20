// Stand-in for the host platform's data object: typed values by property, built by kd.bos.host.Store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FieldTypes;
import kd.bos.host.Values;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A new object of the type, every declared field at its type's default. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
            } else {
                values.put(p.getName(), FieldTypes.defaultValue(((DynamicProperty) p).getValueType()));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** The value; "x_id" gives the primary key of reference x; unknown names give null. */
    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return values.get(name);
    }

    /** Sets a value, converted to the field's type; unknown names are added. */
    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicProperty && !(p instanceof EntryProp)) {
            value = Values.to(((DynamicProperty) p).getValueType(), value);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Values.toInteger(get(name));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBoolean(get(name)));
    }

    /** A decimal field that holds nothing reads 0, as on the host. */
    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(get(name));
        return v == null && FieldTypes.isDecimal(name) ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** On the host every entry exists: one that the object doesn't hold reads as empty, kept on the object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                n -> new DynamicObjectCollection(new EntryType(n)));
    }

    /** The names that hold a value, in order. */
    public Map<String, Object> values() {
        return values;
    }

    /** A deep copy: entries and references are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType());
                rows.forEach(row -> rowsCopy.add(row.copy()));
                v = rowsCopy;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy();
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }
}
