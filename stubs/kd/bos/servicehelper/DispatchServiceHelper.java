// Stand-in for the host platform's calls into other apps' services: answered from the scenario's "services"
// section, keyed "Service.method". An object whose keys are numbers answers with a map keyed by Long.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.host.Store;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        // Arguments are ignored: each call gets one fixed answer; the platform passes paras to the
        // service.
        JsonNode answer = Store.scenario("services").path(serviceName + "." + methodName);
        if (answer.isObject()) {
            Map<Long, Object> byId = new HashMap<>();
            answer.fields().forEachRemaining(e -> byId.put(Long.valueOf(e.getKey()), Store.MAPPER.convertValue(e.getValue(), Object.class)));
            return byId;
        }
        return answer.isMissingNode() ? null : Store.MAPPER.convertValue(answer, Object.class);
    }
}
