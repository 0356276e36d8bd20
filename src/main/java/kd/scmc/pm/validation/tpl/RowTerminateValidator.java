/*
 * Blocks unaudit while any billentry row has rowterminatestatus equal to ROW_TERMINATED, adding
 * one error to the bill for each such row.
 */
package kd.scmc.pm.validation.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 行终止校验：存在已行终止的物料明细时不允许反审核。
 */
public class RowTerminateValidator extends AbstractValidator {

	/**
	 * 行终止状态：已终止
	 */
	private static final String ROW_TERMINATED = "B";

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// A bill without entry rows passes.
			if (entrys == null || entrys.isEmpty()) {
				continue;
			}
			for (int i = 0; i < entrys.size(); i++) {
				// One error per terminated row, numbered from 1.
				if (ROW_TERMINATED.equals(entrys.get(i).getString("rowterminatestatus"))) {
					// The constant is the receiver of equals, so a row with no status simply does
					// not match.
					this.addMessage(data,
							String.format(ResManager.loadKDString("物料明细第%1$s行已行终止，不允许反审核。",
									"RowTerminateValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1),
							ErrorLevel.Error);
				}
			}
		}
	}
}
