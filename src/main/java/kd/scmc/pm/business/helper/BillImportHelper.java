/*
 * Tells whether a creation type is exactly the string API; null or any other value gives false.
 */
package kd.scmc.pm.business.helper;

/**
 * 单据导入/接口创建
 */
public class BillImportHelper {

    /**
     * 单据生成类型（billcretype）是否为 API 创建
     */
    public static boolean isAPI(String billCreType) {
        return "API".equals(billCreType);
    }
}
