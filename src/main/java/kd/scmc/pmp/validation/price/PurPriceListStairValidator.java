/*
 * Checks the stair pricing settings of each price list bill and reports row-level errors without
 * changing any data. When the bill's isstair flag is off, stair pricing must be off on every price
 * row. A stair-priced row needs stair entries whose quantity ranges rise and join up, and each
 * stair price must lie within the row's floor and ceiling. Bills without an org or without price
 * rows are skipped, and one row can collect several messages.
 */
package kd.scmc.pmp.validation.price;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 采购价目表阶梯字段检查
 */
public class PurPriceListStairValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// The parent set may be null, so a fresh set is used before adding the fields that
		// validate reads.
		Set<String> prepareProperties = super.preparePropertys();
		if (CommonUtils.isNull(prepareProperties)) {
			prepareProperties = new HashSet<>(8);
		}
		prepareProperties.add("org");
		prepareProperties.add("isstair");
		prepareProperties.add("isstairprice");
		prepareProperties.add("pricefloor");
		prepareProperties.add("priceceiling");
		prepareProperties.add("stairqtystart");
		prepareProperties.add("stairqtyend");
		prepareProperties.add("stairprice");
		return prepareProperties;
	}

	@Override
	public void validate() {
		if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
			return;
		}

		for (ExtendedDataEntity entity : this.getDataEntities()) {
			DynamicObject bill = entity.getDataEntity();
			if (bill == null) {
				continue;
			}
			DynamicObject org = bill.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			Boolean isStair = bill.getBoolean("isstair");
			DynamicObjectCollection priceEntryEntity = bill.getDynamicObjectCollection("priceentryentity");
			if (priceEntryEntity.size() <= 0) {
				continue;
			}
			for (int row = 0; row < priceEntryEntity.size(); row++) {
				DynamicObject entry = priceEntryEntity.get(row);
				Boolean isStairPrice = entry.getBoolean("isstairprice");
				// 最小限价
				BigDecimal minPrice = entry.getBigDecimal("pricefloor");
				// 最大限价
				BigDecimal maxPrice = entry.getBigDecimal("priceceiling");
				DynamicObjectCollection purStairPriceEntity = entry.getDynamicObjectCollection("purstairprice");
				// 启用阶梯关闭时，阶梯价格应为否且阶梯价格分录应为空
				if (!isStair) {
					if (isStairPrice) {
						// 分录行校验控制范围，是否启用阶梯关闭，则阶梯价格无需勾选！
						addMessage(entity, String.format(ResManager.loadKDString("启用阶梯为“否”，价格明细第%1$s行的阶梯价格应为“否”。",
								"PurPriceListStairValidator_0", "scmc-pm-opplugin",
								new Object[] {}), row + 1, ErrorLevel.Error));

					}
					if (purStairPriceEntity.size() > 0) {
						// 分录行校验控制范围，是否启用阶梯关闭，则阶梯价格分录应当无数据，如果有数据需手工清除
						addMessage(entity, String.format(ResManager.loadKDString("启用阶梯为“否”，价格明细第%1$s行对应的阶梯价格分录应为空。",
								"PurPriceListStairValidator_1", "scmc-pm-opplugin",
								new Object[] {}), row + 1, ErrorLevel.Error));
					}
				}
				// 阶梯价格开启时校验阶梯价格分录
				if (isStairPrice) {
					// 阶梯价格开启，阶梯价格分录为空
					if (purStairPriceEntity.size() < 1) {
						addStairPriceEntityErrorMessage(entity, row);
					} else {
						// 阶梯数量校验
						BigDecimal lastStairQtyEnd = BigDecimal.ZERO;
						for (int childRow = 0; childRow < purStairPriceEntity.size(); childRow++) {
							DynamicObject childEntry = purStairPriceEntity.get(childRow);
							BigDecimal stairQtyStart = (BigDecimal) childEntry.get("stairqtystart");
							BigDecimal stairQtyEnd = (BigDecimal) childEntry.get("stairqtyend");
							// 校验当前行的阶梯数量截止是否大于阶梯数量起始。
							if (!BigDecimalUtil.largeThan(stairQtyEnd, stairQtyStart)) {
								addStairPriceEntityErrorMessage(entity, row);
							}

							// 校验当前行的阶梯数量起始对应上一行的阶梯数量截止。
							if (childRow > 0 && BigDecimalUtil.notEquals(stairQtyStart, lastStairQtyEnd)) {
								addStairPriceEntityErrorMessage(entity, row);
							}
							// Updated before the price check, so the continue for a blank price
							// does not break the chain check on the next stair row.
							lastStairQtyEnd = stairQtyEnd;
							// 阶梯价格校验
							BigDecimal stairPrice = (BigDecimal) childEntry.get("stairprice");
							if(BigDecimalUtil.isBlank(stairPrice)){
								addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行的阶梯价格为“是”时，请填写“阶梯价格”。",
										"PurPriceListStairValidator_3", "scmc-pm-opplugin",
										new Object[] {}), row + 1, ErrorLevel.Error));
								// Skips the limit checks for this stair row, since there is no
								// price to compare.
								continue;
							}
							// 阶梯价格不能大于最大限价
							if (BigDecimalUtil.isNotBlank(maxPrice) && BigDecimalUtil.largeThan(stairPrice, maxPrice)){
								addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行的阶梯价格必须小于等于最高限价。",
										"PurPriceListStairValidator_4", "scmc-pm-opplugin",
										new Object[] {}), row + 1, ErrorLevel.Error));
							}
							// 阶梯价格不能小于最小限价
							if (BigDecimalUtil.lessThan(stairPrice, minPrice)){
								addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行的阶梯价格必须大于等于最低限价。",
										"PurPriceListStairValidator_5", "scmc-pm-opplugin",
										new Object[] {}), row + 1, ErrorLevel.Error));
							}
						}
					}
				} else {
					// 阶梯价格关闭，阶梯分录错误问题
					if (purStairPriceEntity.size() > 0) {
						addStairPriceEntityErrorMessage(entity, row);
					}
				}
			}
		}
	}

	/**
	 * Shared message for any problem with a row's stair entries: none present, an end not above
	 * its start, a gap between tiers, or entries on a non-stair row. One row may receive it
	 * several times.
	 */
	private void addStairPriceEntityErrorMessage(ExtendedDataEntity entity, int row) {
		// 分录行校验控制范围，阶梯价格分录校验：分录维护错误。
		addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行对应的阶梯价格子分录维护有误，请检查。",
				"PurPriceListStairValidator_2", "scmc-pm-opplugin",
				new Object[] {}), row + 1, ErrorLevel.Error));
	}


}
