/*
 * Checks, on a changed purchase order, that no detail row's new total including tax falls below
 * the amount already paid on that row, unless the bill allows overpayment. Rows are checked
 * independently, and each failing row adds one error.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @Description 当「允许付款超收」为否，校验变更后的物料明细行的价税合计应大于等于当前明细行的已付金额。
 */
public class XPurOrderBillChangePaidAmountValidator extends AbstractValidator {
	private static final BigDecimal ZERO = BigDecimal.ZERO;

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			boolean isallowoverpay = bill.getBoolean("isallowoverpay");
			if (isallowoverpay) {// 校验「允许付款超收」为: 否时
				continue;
			}
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (entrys == null || entrys.isEmpty()) {
				continue;
			}

			for (int i = 0; i < entrys.size(); ++i) {
				DynamicObject entry = entrys.get(i);
				BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");// 变更后的价税合计
				BigDecimal payAmt = entry.getBigDecimal("payamt");// 当前已付金额
				// A row passes if either value is missing, if nothing has been paid yet, or if the
				// new total is at least the paid amount. With 100 paid, a total of 100 passes and
				// a total of 80 fails.
				if (amountAndTax == null || payAmt == null 
						|| payAmt.compareTo(ZERO) == 0 
						|| amountAndTax.compareTo(payAmt) >= 0) {
					continue;
				}
				String msg = ResManager.loadKDString("变更后的物料明细行的价税合计不能小于已付金额。",
						"XPurOrderBillChangePaidAmountValidator_0", "scmc-pm-opplugin", new Object[0]);

				this.addMessage(dataEntity, msg, ErrorLevel.Error);
			}
		}
	}
}
