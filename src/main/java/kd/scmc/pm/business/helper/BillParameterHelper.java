/*
 * Reads boolean application parameters of purchase management from the parameter cache; the public
 * getters only build the parameter key.
 */
package kd.scmc.pm.business.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 采购管理应用参数
 */
public class BillParameterHelper {

    /** 采购管理应用 id */
    private static final String PM_APP_ID = "/JJVO8XV9MVB";

    /**
     * 变更单是否启用删除行（取消行）
     */
    public static Boolean getIsEnableDeleteLine(String entity) {
        // The key includes the entity name, so each change bill type has its own switch.
        return getPurParam("isenabledeleteline_" + entity);
    }

    /**
     * 是否启用采购订单二次定版
     */
    public static Boolean getIsEnableXSPurOrderBill() {
        return getPurParam("isenablexspurorderbill");
    }

    /**
     * 应用级布尔参数，未设置时为 false
     */
    static Boolean getPurParam(String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(PM_APP_ID, "02", null, 0L), key);
        // A missing value gives false; any other value is true only if its text parses as true,
        // ignoring case.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
