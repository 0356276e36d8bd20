/*
 * Submit operation plugin for the refund-apply bill that adds the bill number, org, owner type and
 * both profit-center fields to the fields loaded for the operation.
 */
package kd.scmc.pm.opplugin.refund;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class PurRefundApplyBillSubmitOp extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> keys = e.getFieldKeys();
		keys.add("billno");
		keys.add("org");
		keys.add("ownertype");
		keys.add("profitcenter");
		keys.add("cprofitcenter");
	}
	
	/**
	 * Passes straight to the base class, so transaction start adds no work of its own.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}
	
}
