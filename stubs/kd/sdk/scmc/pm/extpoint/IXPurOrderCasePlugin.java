// Stand-in for the host platform's SDK extension point of the purchase order change; written from its callers.
package kd.sdk.scmc.pm.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IXPurOrderCasePlugin {

    default Boolean activeSynBillInfo(List<Long> billIds, String entityKey) {
        return null;
    }

    default DynamicObject activeSynOrderBillStatus(DynamicObject srcBill) {
        return null;
    }

    default Map<String, Boolean> cancelCheck() {
        return null;
    }
}
