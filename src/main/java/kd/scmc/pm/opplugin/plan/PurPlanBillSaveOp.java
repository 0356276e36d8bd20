/*
 * On save, adds the change model's source-bill change-status validator, so the save is checked
 * against the bill's change status.
 */
package kd.scmc.pm.opplugin.plan;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.changemodel.validator.SrcBillSaveChangeStatusValidator;

public class PurPlanBillSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SrcBillSaveChangeStatusValidator());
	}

}
