// Stand-in for the host platform's SDK extension point of the purchase request change; written from its callers.
package kd.sdk.scmc.pm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

public interface IXPurApplyCasePlugin {

    default DynamicObject activeSynApplyBillStatus(DynamicObject srcBill) {
        return null;
    }
}
