/*
 * Blocks submission of purchase order bills that have a detail row with a missing or zero base
 * quantity. validate returns at once for change bills. Otherwise it passes each bill to
 * checkBaseQtyNotZero, which adds one error per failing row.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.utils.MetadataUtils;

/**
 * 采购订单提交校验器
 */
public class PurOrderBillQtySubmitValidator extends AbstractValidator {

	private static final String ENTRY_ENTITY = "billentry";
	private static final String FIELD_BASE_QTY = "baseqty";
	
	@Override
	public void validate() {
		String entityName = this.getValidateContext().getBillEntityType().getName();
		// Change bills skip this check entirely, whatever their quantities.
		if(MetadataUtils.isChangeBill(entityName)){
			return;
		}
		// 遍历接收到的待校验数据包
		for (ExtendedDataEntity dataEntity : this.dataEntities) {

			// 校验1: 校验基本数量不能为0
			this.checkBaseQtyNotZero(dataEntity);
		}
	}

	private void checkBaseQtyNotZero(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();
		DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY_ENTITY);
		if (entries == null || entries.isEmpty()) {
			return;
		}

		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			BigDecimal baseQty = entry.getBigDecimal(FIELD_BASE_QTY);
			// compareTo is used instead of equals so that a zero with any scale, such as 0.00,
			// counts as zero. A missing value is treated the same as zero.
			if (baseQty == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
				// 第N行基本数量不能为0，请检查。
				String msg = String.format(ResManager.loadKDString("第%d行基本数量不能为0，请检查。",
							"PurOrderBillSubmitValidator_0", "scmc-pm-pur", new Object[0]), i + 1);
				this.addErrorMessage(dataEntity, msg);
			}
		}
	}

}
