/*
 * Assigns entry ids and master-version ids to price list rows inside the operation transaction. A
 * row that already has an id gets that id copied into masterentryid. New rows from all bills are
 * gathered and given fresh ids in one batch, with masterentryid set to the same new id.
 */
package kd.scmc.pmp.opplugin.price;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @Description 采购价目表更新id和主版本id
 *
 */
public class PurPriceSysIDOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add("masterentryid");
		keys.add("priceentryentity.id");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		DynamicObject[] bills = e.getDataEntities();
		List<DynamicObject> newEntrys = new ArrayList<>();

		for (DynamicObject bill : bills) {
			DynamicObjectCollection priceEntryEntities = bill.getDynamicObjectCollection("priceentryentity");
			for (DynamicObject priceEntryEntity : priceEntryEntities) {
				// 新增的行id为空或0
				if (priceEntryEntity.get("id") == null || Long.valueOf(0).equals(priceEntryEntity.get("id"))) {
					newEntrys.add(priceEntryEntity);
				}
				// 修改的行主版本id赋值为已有的行单据行id
				else {
					priceEntryEntity.set("masterentryid", priceEntryEntity.get("id"));
				}
			}
		}
		// 批量更新新增行单据分录行和主版本id
		if (newEntrys.size() > 0) {
			// One call allocates as many ids as there are new rows, handed out in list order. With
			// three new rows, the first gets entryIDs[0] and the third gets entryIDs[2], and each
			// row's id equals its masterentryid.
			long[] entryIDs = DB.genLongIds("t_pm_pplentry", newEntrys.size());
			for (int i = 0; i < newEntrys.size(); i++) {
				newEntrys.get(i).set("id", entryIDs[i]);
				newEntrys.get(i).set("masterentryid", entryIDs[i]);
			}
		}
	}

}
