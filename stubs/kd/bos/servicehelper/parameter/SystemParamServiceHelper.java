// Stand-in for the host platform's app parameters: the scenario's "params" section,
// { appId: { orgId (or "0" for the app level): { key: value } } }.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;

public class SystemParamServiceHelper {

    /** The parameters of each requested org: those that "params" lists for it, or none. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            JsonNode params = Store.scenario("params").path(param.getAppId()).path(String.valueOf(orgId));
            result.put(String.valueOf(orgId), params.isObject()
                    ? Store.MAPPER.convertValue(params, new TypeReference<Map<String, Object>>() { }) : new HashMap<>());
        }
        return result;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        String org = String.valueOf(param.getOrgId() == null ? 0L : param.getOrgId());
        JsonNode value = Store.scenario("params").path(param.getAppId()).path(org).path(key);
        return value.isMissingNode() ? null : Store.MAPPER.convertValue(value, Object.class);
    }
}
