/*
 * Rejects each bill whose ordering supplier has purchasehold set, with one bill-level error and no
 * row number; a bill without a supplier passes.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 供应商采购暂停校验：订货供应商已暂停采购时不允许提交。
 */
public class PurOrderSupplierPurChaseHoldValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject supplier = data.getDataEntity().getDynamicObject("supplier");
			// 供应商“采购暂停”为是
			if (supplier != null && supplier.getBoolean("purchasehold")) {
				// Each bill in the batch is checked on its own, so several bills can fail in one
				// call.
				this.addMessage(data,
						ResManager.loadKDString("订货供应商已暂停采购，不允许提交。",
								"PurOrderSupplierPurChaseHoldValidator_0", "scmc-pm-opplugin", new Object[0]),
						ErrorLevel.Error);
			}
		}
	}
}
