/*
 * Runs the inherited downstream-bill check unchanged for refund applications and overrides only
 * the error text shown when a bill is already pushed.
 */
package kd.scmc.pm.validation.refund;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.pm.validation.order.PurOrderPushedValidator;

/**
 * 采购退货申请单下推校验：已生成下游单据的退货申请单不允许反审核。
 */
public class PurRefundApplyPushedValidator extends PurOrderPushedValidator {

	@Override
	protected String getPushedMessage() {
		return ResManager.loadKDString("采购退货申请单已生成下游单据，不允许反审核。", "PurRefundApplyPushedValidator_0",
				"scmc-pm-opplugin", new Object[0]);
	}
}
