/*
 * Default hook for when a change takes effect: writes the CHANGED code into the purchase request's
 * changestatus and returns the same object it was given.
 */
package kd.scmc.pm.business.custom.ext.bizextplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.sdk.scmc.pm.extpoint.IXPurApplyCasePlugin;

/**
 * 变更生效后同步采购申请单状态（默认实现）：变更状态置为已变更
 */
public class XSPurApplySynApplyStatusImpl implements IXPurApplyCasePlugin {

    @Override
    public DynamicObject activeSynApplyBillStatus(DynamicObject srcBill) {
        srcBill.set("changestatus", ChangeStatusEnum.CHANGED.getValue());
        return srcBill;
    }
}
