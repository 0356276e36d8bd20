/*
 * Rejects purchase order bills where a material detail row is marked for direct outsourced
 * delivery but names no outsourcing processor. Each bill's billentry rows are scanned in order,
 * and each failing row adds its own error.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 委外商校验 
 */
public class PurOrderBillMftSupplierValidator extends AbstractValidator{
	private static final Log log = LogFactory.getLog(PurOrderBillMftSupplierValidator.class);

	@Override
	public void validate() {
		for(ExtendedDataEntity data:this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			//物料明细非空
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			
			if(entrys != null && entrys.size()>0) {
				for(int i = 0;i<entrys.size();++i) {
					DynamicObject entry = entrys.get(i);
					Boolean mftdirect = entry.getBoolean("mftdirect");
					// A row whose direct-delivery flag is off never needs a processor.
					if(mftdirect) {
						DynamicObject mftsupplier = entry.getDynamicObject("mftsupplier");
						if(mftsupplier == null) {
							// Row numbers in the message are 1-based, so the entry at index 0 is
							// reported as row 1.
							this.addMessage(data,
									String.format(
											ResManager.loadKDString("第%1$s行委外直送为“是”，请填写委外加工商。",
													"PurOrderBillMftSupplier_0",
													"scmc-pm-opplugin", new Object[0]),
											i + 1),
									ErrorLevel.Error);
						}
					}
				}
			}
		}
		
	}

}
