// Stand-in for the host platform's property interface: written from this project's callers only.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    DynamicObjectType getParent();
}
