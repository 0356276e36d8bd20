// Stand-in for the host platform: the link entry kind of entry; the store never builds one.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class LinkEntryProp extends EntryProp {

    public LinkEntryProp(String name, DynamicObjectType parent, EntryType itemType) {
        super(name, parent, itemType);
    }
}
