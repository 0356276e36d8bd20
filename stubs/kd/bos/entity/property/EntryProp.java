// Stand-in for the host platform: an entry (a list of rows) of a data type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private final EntryType itemType;

    public EntryProp(String name, DynamicObjectType parent, EntryType itemType) {
        super(name, parent, null, null);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
