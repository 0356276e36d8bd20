/*
 * Checks each entry's discount settings and adds an Error message per offending row. For the rate
 * type, the rate must not exceed 100. For the unit-discount and fixed-discount types, the amount
 * held in discountrate must not exceed the tax-inclusive unit price. Row numbers in the messages
 * are the entry's position plus one, not its seq field.
 */
package kd.scmc.pm.validation.tpl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * 物料明细折扣方式与单位折扣(率)校验器。
 */
public class BizAmountValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data : dataEntities) {
			// 拿单据中数据
			DynamicObject bill = data.getDataEntity();

			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (entrys != null && entrys.size() > 0) {
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					String discounttype = entry.getString("discounttype");
					if (DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
						BigDecimal discountrate = entry.getBigDecimal("discountrate");
						// For example, a rate of 120 is rejected and exactly 100 passes.
						if (new BigDecimal("100").compareTo(discountrate) < 0) {
							// 文本中含“(%)”，不能用 String.format 处理
							addMessage(data,
									ResManager.loadKDString(
											"第%1$s行物料明细折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。",
											"BizAmountValidator_0", "scmc-pm-opplugin", new Object[0])
											.replace("%1$s", String.valueOf(i + 1)),
									ErrorLevel.Error);
						}
					}
					if (DiscountTypeEnum.UNITDIS.getValue().equals(discounttype)
							|| DiscountTypeEnum.FIXEDDIS.getValue().equals(discounttype)) {
						// Both of these types keep their amount in the discountrate field.
						BigDecimal discount = entry.getBigDecimal("discountrate");
						BigDecimal priceandtax = entry.getBigDecimal("priceandtax");
						// The check is skipped when either value is null. For example, a discount
						// of 12 against a priceandtax of 10 is rejected, and 10 against 10 passes.
						if (discount != null && priceandtax != null && discount.compareTo(priceandtax) > 0) {
							// Only the message text differs between the two types.
							if (DiscountTypeEnum.UNITDIS.getValue().equals(discounttype)) {
								addMessage(data,
										String.format(
												ResManager.loadKDString(
														"第%1$s行物料明细的折扣方式为“单位折扣”时，单位折扣(率)不能大于含税单价。",
														"BizAmountValidator_1", "scmc-pm-opplugin", new Object[0]),
												i + 1),
										ErrorLevel.Error);
							} else {
								addMessage(data,
										String.format(
												ResManager.loadKDString("第%1$s行物料明细的折扣方式为“折扣额”时，单位折扣(率)不能大于含税单价。",
														"BizAmountValidator_2", "scmc-pm-opplugin", new Object[0]),
												i + 1),
										ErrorLevel.Error);
							}
						}

					}
				}
			}
		}
	}
}
