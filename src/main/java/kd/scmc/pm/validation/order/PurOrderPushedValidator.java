/*
 * Blocks unaudit of bills that already have downstream bills. It gathers the ids of the whole
 * batch, asks the BOTP tracker for their downstream link nodes in one call, and adds an error to
 * each bill whose node has target nodes. The error text comes from getPushedMessage, which
 * subclasses override to reuse the check.
 */
package kd.scmc.pm.validation.order;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 采购订单下推校验：已生成下游单据的采购订单不允许反审核。
 */
public class PurOrderPushedValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (this.dataEntities == null || this.dataEntities.length == 0) {
			return;
		}
		Long[] billIds = new Long[this.dataEntities.length];
		for (int i = 0; i < this.dataEntities.length; i++) {
			billIds[i] = (Long) this.dataEntities[i].getDataEntity().getPkValue();
		}
		// 一次查询所有单据的下游关联节点
		Map<Long, BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadBillLinkDownNodes(this.getEntityKey(),
				billIds, true);
		// When no map is returned, no bill gets an error.
		if (linkDownNodes == null) {
			return;
		}
		for (ExtendedDataEntity data : this.dataEntities) {
			// A bill missing from the map passes.
			BFRowLinkDownNode node = linkDownNodes.get(data.getDataEntity().getPkValue());
			// A bill counts as pushed when its node has any direct downstream node.
			if (node != null && node.getTNodes() != null && !node.getTNodes().isEmpty()) {
				this.addMessage(data, this.getPushedMessage(), ErrorLevel.Error);
			}
		}
	}

	/**
	 * 已下推的提示，退货申请单的校验器另有提示
	 */
	protected String getPushedMessage() {
		return ResManager.loadKDString("采购订单已生成下游单据，不允许反审核。", "PurOrderPushedValidator_0", "scmc-pm-opplugin",
				new Object[0]);
	}
}
