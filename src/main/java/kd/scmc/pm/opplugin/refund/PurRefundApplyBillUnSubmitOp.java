/*
 * Unsubmit operation plugin whose behavior comes entirely from the base class.
 */
package kd.scmc.pm.opplugin.refund;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class PurRefundApplyBillUnSubmitOp extends AbstractOperationServicePlugIn{
	
}
