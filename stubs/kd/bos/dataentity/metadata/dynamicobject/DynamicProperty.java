// Stand-in for the host platform: a property of a data type built from the store's records.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field (valueType set) or a reference (refType set) of a {@link DynamicObjectType}.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final DynamicObjectType parent;
    private Class<?> valueType;
    private final DynamicObjectType refType;

    public DynamicProperty(String name, DynamicObjectType parent, Class<?> valueType, DynamicObjectType refType) {
        this.name = name;
        this.parent = parent;
        this.valueType = valueType;
        this.refType = refType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    void setValueType(Class<?> valueType) {
        this.valueType = valueType;
    }

    public DynamicObjectType getRefType() {
        return refType;
    }
}
