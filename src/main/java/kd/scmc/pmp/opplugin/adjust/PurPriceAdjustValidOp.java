/*
 * Writes price adjustment bills back to purchase price lists when the valid operation runs.
 * onPreparePropertys ensures the fixed price fields, adjustment fields, helper-supplied fields and
 * paired _src/_adj extension fields are loaded on the bills. endOperationTransaction hands the
 * bills to PriceAdjustHelper.priceWriteBack with pm_purpricelist as target and then sets
 * unitpriceqty to 1 on every entry of the returned lists. It saves the bills first, then the
 * lists.
 */
package kd.scmc.pmp.opplugin.adjust;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;
import kd.scmc.pmp.consts.PurPriceAdjustConst;

/**
 * 调价单生效操作，回写采购价目表。
 */
public class PurPriceAdjustValidOp extends AbstractOperationServicePlugIn {

	/**
	 * Shared by both methods: these fields are loaded in onPreparePropertys and passed to the
	 * write-back as pricefield.
	 */
	private static final String PRICE_ENTRY_FILED[] = { "material", "unit", "baseunit", "priceeffectdate",
			"priceexpirydate", "pricefloor", "priceceiling", "price", "taxrateid", "priceandtax" };

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> keys = e.getFieldKeys();
		keys.addAll(Arrays.asList(PRICE_ENTRY_FILED));

		keys.add("purpricelist");
		keys.add("srcpriceentryid");
		keys.add("adjustflag");
		keys.add("adjustbillid");
		keys.add("adjustbillno");

		keys.add("adjprice");
		keys.add("adjpriceandtax");
		keys.add("adjtaxrateid");
		keys.add("taxrate");

		keys.add("adjpricefloor");
		keys.add("adjpriceceiling");
		keys.add("adjpriceeffectdate");
		keys.add("adjpriceexpirydate");

		// 可扩展字段待回写调价
		for (String field : PriceAdjustHelper.getOnPreparePropertyFields(billEntityType.getName())) {
			keys.add(field);
		}

		// 不参与回写的扩展字段
		Set<String> excludeFields = PriceAdjustHelper.getExtWritebackExcludeFields(PurPriceAdjustConst.HEAD_FIELD, null,
				PurPriceAdjustConst.PRICE_ENTRY_FIELD);

		// Each key listed in a group is loaded twice with suffixes; for example, key x adds x_src
		// and x_adj.
		Map<String, List<String>> extFieldGroups = PriceAdjustHelper.getExtFiledGroupByFieldPropertyParent("pm_purpriceadjust",
				"pm_purpricelist", excludeFields);
		// 处理扩展字段
		if (!extFieldGroups.isEmpty()) {
			for (Map.Entry<String, List<String>> entry : extFieldGroups.entrySet()) {
				if (entry.getValue() != null) {
					for (String priceOriginKey : entry.getValue()) {
						keys.add(priceOriginKey + "_src");
						keys.add(priceOriginKey + "_adj");
					}
				}
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Any other operation key leaves both bills and price lists untouched.
		if ("valid".equals(e.getOperationKey())) {
			DynamicObject[] bills = e.getDataEntities();
			// 回写采购价目表
			Map<String, Object> cusMap = new HashMap<>();
			cusMap.put("entityid", "pm_purpricelist");
			cusMap.put("bills", bills);
			cusMap.put("pricefield", PRICE_ENTRY_FILED);
			List<DynamicObject> srcBillList = PriceAdjustHelper.priceWriteBack(cusMap);
			for (DynamicObject srcbill : srcBillList) {
				DynamicObjectCollection entrys = srcbill.getDynamicObjectCollection("priceentryentity");
				for (DynamicObject entryInfo : entrys) {
					// Sets every entry of each returned price list to 1, not only the adjusted
					// entries.
					entryInfo.set("unitpriceqty", BigDecimal.ONE);
				}
			}
			// The bills are saved first, then the price lists.
			SaveServiceHelper.save(bills);
			SaveServiceHelper.save(srcBillList.toArray(new DynamicObject[0]));
		}
	}

}
