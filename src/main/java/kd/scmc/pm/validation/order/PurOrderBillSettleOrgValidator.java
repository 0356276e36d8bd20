/*
 * Checks each billentry row's settlement org against the bill's purchase org. A row passes when it
 * has no settlement org, when that org is the purchase org itself, or when it is one of the org
 * ids related to the purchase org. The relation is looked up once per bill, before the rows are
 * walked.
 */
package kd.scmc.pm.validation.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.OrgHelper;

/**
 * 结算组织校验：物料明细结算组织须为采购组织或其关联的结算组织。
 */
public class PurOrderBillSettleOrgValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObject org = bill.getDynamicObject("org");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (org == null || entrys == null || entrys.isEmpty()) {
				continue;
			}
			// 查询采购组织关联的结算组织，每张单据查询一次
			List<Long> settleOrgIds = new ArrayList<>(8);
			// The purchase org's key is cast to Long, and the orgId entry of the result is taken
			// as a list of Long ids.
			Map<String, Object> orgRelation = OrgHelper.getOrgRelation((Long) org.getPkValue(), "02", "05", "fromorg");
			if (orgRelation != null && orgRelation.get("orgId") != null) {
				settleOrgIds.addAll((List<Long>) orgRelation.get("orgId"));
			}
			// An empty relation list skips the check, as OwnerValidator does.
			if (settleOrgIds.isEmpty()) {
				continue;
			}
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject settleOrg = entrys.get(i).getDynamicObject("entrysettleorg");
				if (settleOrg == null || settleOrg.getPkValue().equals(org.getPkValue())) {
					continue;
				}
				// A row matches only when its key equals one of those Long ids.
				if (!settleOrgIds.contains(settleOrg.getPkValue())) {
					this.addMessage(data,
							String.format(ResManager.loadKDString("物料明细第%1$s行，结算组织不是采购组织或其关联的结算组织，请修改。",
									"PurOrderBillSettleOrgValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1),
							ErrorLevel.Error);
				}
			}
		}
	}
}
