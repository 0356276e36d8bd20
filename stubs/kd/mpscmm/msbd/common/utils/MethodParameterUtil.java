// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.common.utils;

public class MethodParameterUtil {

    /**
     * 校验规则自定义参数 "k1=v1;k2=v2" 中 key 的值；无则返回 null.
     */
    public static String getValue(String customParameter, String key) {
        if (customParameter == null) {
            return null;
        }
        for (String pair : customParameter.split(";")) {
            int index = pair.indexOf('=');
            if (index > 0 && pair.substring(0, index).trim().equals(key)) {
                return pair.substring(index + 1).trim();
            }
        }
        return null;
    }
}
