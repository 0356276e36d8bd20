/*
 * Requires rows whose material has isneedrequest set to come from an upstream bill: each billentry
 * row with the flag set and a srcbillid of 0 gets one error on its bill, and bills without entry
 * rows pass.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 需求申请校验：物料采购信息“需求申请”为是的物料，须由上游单据生成。
 */
public class NeedRequestValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (entrys == null || entrys.isEmpty()) {
				continue;
			}
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				// 物料（物料采购信息）
				DynamicObject material = entry.getDynamicObject("material");
				// Skipping here keeps getBoolean from being called on a missing material.
				if (material == null) {
					continue;
				}
				// A source bill id of 0 means the row was entered by hand.
				if (material.getBoolean("isneedrequest") && entry.getLong("srcbillid") == 0L) {
					// Row numbers are 1-based, and every offending row of a bill gets its own
					// message.
					this.addMessage(data,
							String.format(ResManager.loadKDString("物料明细第%1$s行，物料需要采购申请，请由采购申请单生成。",
									"NeedRequestValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1),
							ErrorLevel.Error);
				}
			}
		}
	}
}
