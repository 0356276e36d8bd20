/*
 * Rejects purchase order bills where a material detail row uses an expense-type line type but has
 * no expense item. validate first calls getExpenseItemLineTypeIds to get the keys of every line
 * type whose service attribute entity is the expense item edit entity. It then checks each row of
 * each bill against that list, so one query serves all bills in the call.
 */
package kd.scmc.pm.validation.order;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 物料明细 行类型的配置项下的使用范围-服务属性是「费用类型编辑」的行类型，行类型对应的参照对应的物料明细，则费用项目必录。
 */
public class PurOrderBillExpenseItemValidator extends AbstractValidator {
	@Override
	public void validate() {
		// 行类型有服务属性是费用项目的
		List<Long> lineTypeids = getExpenseItemLineTypeIds();
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			//物料明细非空
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			
			if (entrys != null && entrys.size() > 0) {
				for (int i = 0; i < entrys.size(); ++i) {
					DynamicObject entry = entrys.get(i);
					DynamicObject lineType = (DynamicObject) entry.get("linetype");
					// Rows without a line type are never flagged.
					if (lineType != null) {
						Long lineTypePkValue = (Long)lineType.getPkValue();
						DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
						// A row fails only if its line type is in the fetched list and its expense
						// item is empty. The row number in the message is 1-based, so the first
						// row is reported as row 1.
						if(lineTypeids.contains(lineTypePkValue)  && expenseitem == null) {
							this.addMessage(data, String.format(
									ResManager.loadKDString("第%1$s行物料明细为费用物料，请录入费用项目。",
											"PurOrderBillExpenseItemValidator_0",
											"scmc-pm-opplugin", new Object[0]), i + 1),
									ErrorLevel.Error);
						}
					}
				}
			}
		}
	}
	
	public List<Long> getExpenseItemLineTypeIds() {
		List<Long> lineTypeIds = new ArrayList<>();
		QFilter expenseItemQfilter = new QFilter("serviceattribute.entity.number", "=", "er_expenseitemedit");
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_linetype", new QFilter[] {expenseItemQfilter}, "", -1);
		// A null or empty result leaves the list empty, so no row fails.
		if(ids != null && !ids.isEmpty()) {
			for (Object id : ids) {
				lineTypeIds.add((Long)id);
			}
		}
		return lineTypeIds;
	}
	
	
}
