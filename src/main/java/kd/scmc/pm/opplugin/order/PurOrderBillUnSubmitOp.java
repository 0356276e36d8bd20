package kd.scmc.pm.opplugin.order;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @Description:采购订单--撤销操作
 */
public class PurOrderBillUnSubmitOp extends AbstractOperationServicePlugIn {

}
