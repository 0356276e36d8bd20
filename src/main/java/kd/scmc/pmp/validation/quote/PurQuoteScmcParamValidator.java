/*
 * Rejects each bill whose isnewmode flag disagrees with the global mode reported by
 * PurPriceHelper.isNewMode, attaching an error-level message to that bill.
 */
package kd.scmc.pmp.validation.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.business.helper.PurPriceHelper;

/**
 * @Description 校验：供应链参数【采购价格启用价格模型】的开启状态须与单据上的启用模式一致
 */
public class PurQuoteScmcParamValidator extends AbstractValidator {
	@Override
	public void validate() {
		// The global mode is read once per call and decides which mismatch is rejected: a false
		// flag when the mode is on, a true flag when it is off.
		if (PurPriceHelper.isNewMode()) {
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				if (!isDimensionMode(bill)) {
					addMessage(data,
							ResManager.loadKDString("请先禁用供应链参数“采购价格启用价格模型”。",
									"PurQuoteScmcParamValidator_0", "scmc-pm-opplugin"),
							ErrorLevel.Error);
				}
			}
		} else {
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				if (isDimensionMode(bill)) {
					addMessage(data,
							ResManager.loadKDString("请先“启用”供应链参数“采购价格启用价格模型”。",
									"PurQuoteScmcParamValidator_1", "scmc-pm-opplugin"),
							ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * 获取单据上启用模式的值
	 */
	private boolean isDimensionMode(DynamicObject bill) {
		// The bill's own isnewmode field is the only per-bill input compared.
		return bill.getBoolean("isnewmode");
	}
}
