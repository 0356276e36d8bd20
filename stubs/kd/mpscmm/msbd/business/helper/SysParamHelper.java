// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.business.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SysParamHelper {

    /** 采购管理应用参数（按组织）. */
    public static Object getSysParam4pm(Long orgId, String key) {
        Map<String, Map<String, Object>> params = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(
                new AppParam("/JJVO8XV9MVB", "02", null, 0L), Collections.singletonList(orgId));
        Map<String, Object> orgParams = params == null ? null : params.get(String.valueOf(orgId));
        return orgParams == null ? null : orgParams.get(key);
    }
}
