// Stand-in for the host platform: deep copies of data objects.
package kd.bos.dataentity.entity;

public class CloneUtils {

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // This project only asks for full copies that keep their keys.
    }

    public Object clone(DynamicObject source) {
        return source.copy();
    }
}
