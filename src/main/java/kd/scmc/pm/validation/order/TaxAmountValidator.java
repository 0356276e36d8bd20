/*
 * Checks that, on bills flagged as tax-inclusive, each detail row's tax amount lies between zero
 * and the row's total including tax.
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
 * 税额校验
 * @Description 是否含税的物料明细行税额应大于等于0且小于等于价税合计。
 */
public class TaxAmountValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			boolean isTax = bill.getBoolean("istax");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			
			if (entrys != null && entrys.size() > 0) {
				for (int i = 0; i < entrys.size(); ++i) {
					DynamicObject entry = entrys.get(i);
					BigDecimal taxAmount = entry.getBigDecimal("taxamount");
					BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
					// Bills not flagged istax pass every row. For example, with a total of 100, a
					// tax of 113 or of -1 fails, while 0 or 100 passes.
					boolean taxAmountCheck = isTax && (taxAmount.compareTo(amountAndTax) > 0 || taxAmount.compareTo(BigDecimal.ZERO) < 0);
					if (taxAmountCheck) {
						// The message carries no row number, so several failing rows in one bill
						// add identical messages.
						this.addMessage(data, String.format(ResManager.loadKDString("税额应大于等于0且小于等于价税合计。", "PM-E-042587",
								"scmc-pm-opplugin", new Object[0])), ErrorLevel.Error);
					}
				}
			}
		}
	}
	

}
