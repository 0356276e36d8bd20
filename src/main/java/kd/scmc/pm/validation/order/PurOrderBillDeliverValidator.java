/*
 * Checks the delivery plan of each billentry row: every plan row that is not cancelled must carry
 * a plan delivery date, and the plan quantities of those rows must add up to the row's qty. A
 * single pass sums the quantities and reports missing dates, so a row can get date errors for
 * several plan rows followed by one sum error.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.enums.ChangeTypeEnum;

/**
 * 交货计划校验：未取消的交货计划行计划交货数量合计等于物料明细数量，且须填写计划交货日期。
 */
public class PurOrderBillDeliverValidator extends AbstractValidator {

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
				DynamicObjectCollection delivers = entry.getDynamicObjectCollection("purbillentry_deliver");
				// Rows without a delivery plan are not checked.
				if (delivers == null || delivers.isEmpty()) {
					continue;
				}
				// The sum restarts at zero for every material row.
				BigDecimal sumPlanQty = BigDecimal.ZERO;
				for (int j = 0; j < delivers.size(); j++) {
					DynamicObject deliver = delivers.get(j);
					// 已取消的交货计划行不参与校验
					if (ChangeTypeEnum.CANCEL.getValue().equals(deliver.getString("delentrychangetype"))) {
						continue;
					}
					BigDecimal planQty = deliver.getBigDecimal("planqty");
					// A plan row with no quantity adds nothing to the sum but is still checked for
					// a date.
					if (planQty != null) {
						sumPlanQty = sumPlanQty.add(planQty);
					}
					if (deliver.getDate("plandeliverdate") == null) {
						this.addMessage(data,
								String.format(ResManager.loadKDString("物料明细第%1$s行交货计划第%2$s行，请填写“计划交货日期”。",
										"PurOrderBillDeliverValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1, j + 1),
								ErrorLevel.Error);
					}
				}
				// compareTo is used so that 10 and 10.00 count as equal.
				BigDecimal qty = entry.getBigDecimal("qty");
				// Example: qty 10 with plan rows of 4, 6 and a cancelled 3 passes, since 4 + 6 =
				// 10; if every plan row is cancelled the sum is 0, so only a qty of 0 passes, and
				// a null qty always fails.
				if (qty == null || sumPlanQty.compareTo(qty) != 0) {
					this.addMessage(data,
							String.format(ResManager.loadKDString("物料明细第%1$s行，交货计划“计划交货数量”合计与“数量”不一致。",
									"PurOrderBillDeliverValidator_1", "scmc-pm-opplugin", new Object[0]), i + 1),
							ErrorLevel.Error);
				}
			}
		}
	}
}
