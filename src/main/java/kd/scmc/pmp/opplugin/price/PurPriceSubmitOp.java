/*
 * Prepares purchase price list bills for the submit operation and adjusts them just before they
 * are saved. It asks the platform to load the price-row and stair-price fields and registers
 * PurPriceSubmitValidator. Inside the operation transaction it then rewrites each price row's
 * expiry date and fills in a missing end quantity on the last stair row.
 */
package kd.scmc.pmp.opplugin.price;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.DateUtils;
import kd.scmc.pmp.validation.price.PurPriceSubmitValidator;

/**
 * @Description 采购价目表提交操作插件
 *
 */
public class PurPriceSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys request that the listed fields be loaded onto the bills for the validator and
		// for the transaction step below.
		List<String> keys = e.getFieldKeys();
		keys.add("istax");
		keys.add("priceeffectdate");
		keys.add("priceexpirydate");
		keys.add("priceceiling");
		keys.add("pricefloor");
		keys.add("qtyfrom");
		keys.add("qtyto");
		keys.add("priceentryentity.seq");
		keys.add("price");
		keys.add("priceandtax");
		keys.add("isstairprice");
		keys.add("stairprice");
		keys.add("unitid");
		keys.add("stairqtyend");
		keys.add("stairqtystart");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PurPriceSubmitValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			// 仅提交操作做如下处理
			if (!"submit".equals(e.getOperationKey())) {
				continue;
			}
			DynamicObjectCollection priceEntryEntities = bill.getDynamicObjectCollection("priceentryentity");
			for (DynamicObject priceEntryEntity : priceEntryEntities) {
				// 提交时将失效日期更新为当日末尾
				Date priceExpiryDate = priceEntryEntity.getDate("priceexpirydate");
				// Runs on every price row of a submitted bill, whether or not stair pricing is on
				// for that row.
				priceEntryEntity.set("priceexpirydate", DateUtils.getEndOfDay(priceExpiryDate));
				// 采购价目表提交检查：阶梯价格开启时，阶梯价格分录行最大值为空时，值取定义的最大值。
				boolean isStairPrice = priceEntryEntity.getBoolean("isstairprice");
				if (isStairPrice) {
					DynamicObjectCollection purStairPrices = priceEntryEntity.getDynamicObjectCollection("purstairprice");
					// Only the last stair row gets the fixed upper bound, and only when its end
					// quantity is blank as judged by BigDecimalUtil.isBlank. Ends entered on
					// earlier rows are kept as they are.
					BigDecimal endQty = purStairPrices.get(purStairPrices.size() - 1).getBigDecimal("stairqtyend");
					if (BigDecimalUtil.isBlank(endQty)) {
						purStairPrices.get(purStairPrices.size() - 1).set("stairqtyend", new BigDecimal("9999999999999"));
					}
				}
			}
		}
	}
}
