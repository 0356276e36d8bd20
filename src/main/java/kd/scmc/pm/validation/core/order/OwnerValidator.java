/*
 * Checks each order line's owner against the order and records an error with a 1-based row number
 * for each line that fails. A supplier owner must be the order's supplier. An organization owner
 * must be among the organizations related to the line's receiving organization, or that
 * organization's company. The lookups are cached in a map that is rebuilt for each bill.
 */
package kd.scmc.pm.validation.core.order;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 货主校验类
 */
public class OwnerValidator extends AbstractValidator {

	/**
	 * 加载属性
	 */
	@Override
	public Set<String> preparePropertys() {
		// 添加业务需要的字段
		Set<String> pros = super.preparePropertys();
		// CommonUtils.isNull decides whether the inherited set is usable; otherwise a fresh set is
		// created so the adds below have a target.
		if (CommonUtils.isNull(pros)) {
			pros = new HashSet<String>();
		}
		pros.add("org");
		pros.add("billno");
		pros.add("supplier");
		pros.add("ownertype");
		pros.add("owner");
		pros.add("entryrecorg");
		pros.add("entryreqorg");
		return pros;
	}

	@Override
	public void validate() {
		// 循环一次性校验所要单据操作信息
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObject supplier = bill.getDynamicObject("supplier");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// 避免多次查询
			Map<String, Set<Long>> cacheMap = new HashMap<>(8);
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				String ownertype = entry.getString("ownertype");
				DynamicObject owner = entry.getDynamicObject("owner");
				if (owner == null) {
					continue;
				}
				// 供应商，则货主需要与订货供应商一致
				if ("bd_supplier".equals(ownertype) && supplier != null
						&& !owner.getPkValue().equals(supplier.getPkValue())) {
					// Message rows are 1-based, so the entry at index i = 2 is reported as row 3.
					String tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，货主与订货供应商应该一致。",
							"OwnerValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1);
					addMessage(data, tipMsg, ErrorLevel.Error);
				}

				// 货主是组织则货主需要在收货组织关联的核算组织范围内
				if ("bos_org".equals(ownertype)) {
					DynamicObject entryRecOrg = (DynamicObject) entry.get("entryrecorg");
					Set<Long> ownerIds = new HashSet<>(8);
					if (entryRecOrg != null) {
						Long entryRecOrgId = (Long) entryRecOrg.getPkValue();
						String ownerCacheKey = entryRecOrgId + "owner";
						if (isCache(cacheMap, ownerCacheKey)) {
							ownerIds.addAll(cacheMap.get(ownerCacheKey));
						} else {
							// 查询收货组织关联的组织作为可选货主
							Map<String, Object> orgRelation = OrgHelper.getOrgRelation(entryRecOrgId,
									"10", "05", "fromorg");
							// When getOrgRelation returns null, nothing is cached and ownerIds
							// stays empty, so later lines repeat the lookup and the check below is
							// skipped.
							if (orgRelation != null) {
								ownerIds.addAll((List<Long>) orgRelation.get("orgId"));
								// The company is added only when the relation query found at least
								// one organization, so an empty relation result stays empty.
								if (ownerIds.size() > 0) {
									// 额外添加收货组织对应的公司
									Map<String, Object> company = OrgHelper.getCompanyByOrgAndCorporation(entryRecOrgId,
											false, true);
									if (company != null && company.get("id") != null) {
										Long settleOrgId = (Long) company.get("id");
										ownerIds.add(settleOrgId);
									}
								}
								cacheMap.put(ownerCacheKey, ownerIds);
							}
						}
						// An empty allowed set means no restriction; the owner is rejected only
						// when the set has entries and lacks the owner's primary key.
						if (ownerIds.size() > 0 && !ownerIds.contains(owner.getPkValue())) {
							String tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，货主不是满足条件的核算组织。",
									"OwnerValidator_1", "scmc-pm-opplugin", new Object[0]), i + 1);
							addMessage(data, tipMsg, ErrorLevel.Error);
						}
					}
				}
			}
		}
	}

	private static boolean isCache(Map<String, Set<Long>> map, String key) {
		return map.containsKey(key);
	}
}
