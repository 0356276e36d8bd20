/*
 * Validates each row of a price list's priceentryentity on submit: the effective date may not be
 * after the expiry date, the floor may not be above the ceiling, qtyfrom may not be above qtyto,
 * and the unit price must lie within the floor and ceiling. Whether priceandtax or price is
 * checked is decided once per bill from istax. Each failed check adds its own message through
 * addRowMessage.
 */
package kd.scmc.pmp.validation.price;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * 采购价目表提交检查：生效/失效日期、最低/最高限价、数量范围、单价限价。
 */
public class PurPriceSubmitValidator extends AbstractValidator {

	/**
	 * A limit or a quantity end counts as set when it is neither null nor zero. Messages use
	 * row + 1, the 1-based price row number, and one row can collect several messages.
	 */
	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.getDataEntities()) {
			DynamicObject bill = entity.getDataEntity();
			DynamicObjectCollection priceEntryEntity = bill.getDynamicObjectCollection("priceentryentity");
			if (priceEntryEntity == null || priceEntryEntity.isEmpty()) {
				continue;
			}
			// 含税时校验含税单价，否则校验单价
			boolean isTax = bill.getBoolean("istax");
			for (int row = 0; row < priceEntryEntity.size(); row++) {
				DynamicObject entry = priceEntryEntity.get(row);
				// 生效日期不能晚于失效日期
				Date effectDate = entry.getDate("priceeffectdate");
				Date expiryDate = entry.getDate("priceexpirydate");
				// Equal dates pass; only a strictly later effective date fails, and a missing date
				// skips the check.
				if (effectDate != null && expiryDate != null && effectDate.compareTo(expiryDate) > 0) {
					addRowMessage(entity, ResManager.loadKDString("价格明细第%1$s行，“生效日期”不能晚于“失效日期”。",
							"PurPriceSubmitValidator_0", "scmc-pm-opplugin", new Object[] {}), row);
				}
				// 最低限价不能大于最高限价
				BigDecimal minPrice = entry.getBigDecimal("pricefloor");
				BigDecimal maxPrice = entry.getBigDecimal("priceceiling");
				// A ceiling of 0 or null means no ceiling, so floor 5 with ceiling 0 passes, while
				// floor 5 with ceiling 3 fails.
				if (BigDecimalUtil.isNotBlank(maxPrice) && minPrice != null && minPrice.compareTo(maxPrice) > 0) {
					addRowMessage(entity, ResManager.loadKDString("价格明细第%1$s行，“最低限价”不能大于“最高限价”。",
							"PurPriceSubmitValidator_1", "scmc-pm-opplugin", new Object[] {}), row);
				}
				// 数量从不能大于数量至
				BigDecimal qtyFrom = entry.getBigDecimal("qtyfrom");
				BigDecimal qtyTo = entry.getBigDecimal("qtyto");
				// Same rule as for the limits: qtyfrom 20 with qtyto 10 fails, and a qtyto of 0
				// leaves the range open.
				if (BigDecimalUtil.isNotBlank(qtyTo) && qtyFrom != null && qtyFrom.compareTo(qtyTo) > 0) {
					addRowMessage(entity, ResManager.loadKDString("价格明细第%1$s行，“数量从”不能大于“数量至”。",
							"PurPriceSubmitValidator_2", "scmc-pm-opplugin", new Object[] {}), row);
				}
				// 单价须在最低限价与最高限价之间
				BigDecimal price = isTax ? entry.getBigDecimal("priceandtax") : entry.getBigDecimal("price");
				// Without a price both limit checks are skipped; nothing else follows them in the
				// loop body.
				if (price == null) {
					continue;
				}
				// A floor of 0 counts as unset, so any price passes it; with floor 5, a price of 4
				// fails.
				if (BigDecimalUtil.isNotBlank(minPrice) && price.compareTo(minPrice) < 0) {
					addRowMessage(entity, ResManager.loadKDString("价格明细第%1$s行的单价必须大于等于最低限价。",
							"PurPriceSubmitValidator_3", "scmc-pm-opplugin", new Object[] {}), row);
				}
				if (BigDecimalUtil.isNotBlank(maxPrice) && price.compareTo(maxPrice) > 0) {
					addRowMessage(entity, ResManager.loadKDString("价格明细第%1$s行的单价必须小于等于最高限价。",
							"PurPriceSubmitValidator_4", "scmc-pm-opplugin", new Object[] {}), row);
				}
			}
		}
	}

	private void addRowMessage(ExtendedDataEntity entity, String msg, int row) {
		// The %1$s placeholder takes row + 1, so index 0 reads as row 1.
		addMessage(entity, String.format(msg, row + 1), ErrorLevel.Error);
	}
}
