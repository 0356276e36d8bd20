/*
 * Validator that blocks a bill when any billentry row has a zero qty. It gathers the 1-based row
 * numbers and reports them in one error per bill. It does nothing for the entity keys
 * pm_xpurapplybill and pm_xpurplanbill.
 */
package kd.scmc.pm.validation.apply;

import java.math.BigDecimal;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @description：采购申请单校验器
 */
public class PurApplyBillQtyValidator extends AbstractValidator{

    @Override
    public void validate() {
        String entityKey=this.getEntityKey();
        if ("pm_xpurapplybill".equals(entityKey)||"pm_xpurplanbill".equals(entityKey)){
            return;
        }
        for(ExtendedDataEntity entity : dataEntities){
            //物料明细的数量为0，提示“请填写第（）行“核准数量”。
            DynamicObject bill =entity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // A TreeSet keeps the row numbers ascending and free of duplicates, and when formatted
            // it prints like [2, 5].
            Set<Object> indexs = new TreeSet<>();
            // A bill with no entry rows produces no message.
            if(entrys.size()==0) continue;
                for(int i=0;i<entrys.size();i++){
                    DynamicObject entry = entrys.get(i);
                    BigDecimal qty = entry.getBigDecimal("qty");
                    // compareTo treats 0 and 0.00 as equal, so any scale of zero is caught.
                    if(qty.compareTo(BigDecimal.ZERO)==0){
                        indexs.add(i + 1);
                    }
                }
                if(indexs.size()>0){
                    String errmsg = String.format(
                            ResManager.loadKDString("请填写第%1$s行“核准数量”。","PurApplyBillQtyValidator_1", "scmc-pm-opplugin", new Object[0]), indexs);
                    this.addMessage(entity,errmsg, ErrorLevel.Error);
                    indexs.clear();
                }
        }
    }
}
