// Stand-in for the host platform: a data type, built by kd.bos.host.Store from the records of an entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    /** The property here or, failing that, in an entry below. */
    public IDataEntityProperty findProperty(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName);
        for (IDataEntityProperty p : properties.values()) {
            if (property != null) {
                break;
            }
            if (p instanceof EntryProp) {
                property = ((EntryProp) p).getItemType().findProperty(propertyName);
            }
        }
        return property;
    }

    /** Widens a field whose records disagree (an integer in one, a decimal in another). */
    public void widen(String propertyName, Class<?> valueType) {
        IDataEntityProperty p = properties.get(propertyName);
        if (p instanceof DynamicProperty && ((DynamicProperty) p).getValueType() != valueType) {
            ((DynamicProperty) p).setValueType(valueType == String.class ? String.class : java.math.BigDecimal.class);
        }
    }
}
