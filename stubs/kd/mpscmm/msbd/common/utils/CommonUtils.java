// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;

public class CommonUtils {

    /**
     * 为空：null，或空数组、空集合.
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return false;
    }
}
