/*
 * Blocks purchasing of materials whose purchase info has the purchasable flag off: for each bill
 * in the batch it walks the billentry rows and adds one error for each row whose material has
 * ispurchase false.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 可采购校验：物料采购信息“可采购”为否的物料不允许采购。
 */
public class CanPurControlValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (entrys == null || entrys.isEmpty()) {
				continue;
			}
			for (int i = 0; i < entrys.size(); i++) {
				// 物料（物料采购信息）
				DynamicObject material = entrys.get(i).getDynamicObject("material");
				// Rows without a material are not checked.
				if (material != null && !material.getBoolean("ispurchase")) {
					// The message gets i + 1, so entry index 0 is reported as row 1, and a bill
					// with several such rows collects one message per row.
					this.addMessage(data,
							String.format(ResManager.loadKDString("物料明细第%1$s行，物料不可采购，请修改。",
									"CanPurControlValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1),
							ErrorLevel.Error);
				}
			}
		}
	}
}
