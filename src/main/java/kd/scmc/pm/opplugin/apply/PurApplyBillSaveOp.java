/*
 * Registers SrcBillSaveChangeStatusValidator on the purchase application bill's save operation, so
 * every save is checked by that change-status validation.
 */
package kd.scmc.pm.opplugin.apply;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.changemodel.validator.SrcBillSaveChangeStatusValidator;

/**
 * 采购申请单保存操作插件
 **/
public class PurApplyBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrcBillSaveChangeStatusValidator());
    }
}
