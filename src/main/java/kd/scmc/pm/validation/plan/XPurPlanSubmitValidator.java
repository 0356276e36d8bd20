/*
 * Checks a bill's entries on submit. It rejects cancel-typed rows with a linked base quantity,
 * rows missing a quantity, update rows whose base quantity falls below the linked quantity, and,
 * outside change mode, bills whose every row is cancel-typed. Before the loop, validate fills
 * srcBillEntryMap through querySrcBillEntryMap, which queries source entry quantities only when
 * the bill parameter is enabled and the entity is in row-cancel mode. The change-mode branch reads
 * that map to decide whether a zero quantity on an update row is an error. Each problem is added
 * as an Error-level message on its data entity, so one bill can collect several.
 */
package kd.scmc.pm.validation.plan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;

/**
 * 需求申请单提交操作校验器。
 */
public class XPurPlanSubmitValidator extends AbstractValidator {

	private final BigDecimal ZERO = BigDecimal.ZERO;

	/**
	 * Maps source entry id to source quantity and is replaced on each validate call. It stays
	 * empty when the parameter is off, when not in change mode, or when no update row has a zero
	 * quantity.
	 */
	private Map<Long, BigDecimal> srcBillEntryMap = new HashMap<Long, BigDecimal>(16);

	@Override
	public void validate() {
		// Chooses between the two quantity rules below: false is the plain submit path, and true
		// is the change path, where each row's change type matters.
		Boolean rowCancel = ChangeModelHelper.isRowCancel(getEntityKey());
		Boolean isEnableXSPurOrderBill = BillParameterHelper.getIsEnableXSPurOrderBill();
		srcBillEntryMap = querySrcBillEntryMap(isEnableXSPurOrderBill, rowCancel);
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();

			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (entrys != null && entrys.size() > 0) {
				for (DynamicObject entry : entrys) {
					int seq = entry.getInt("seq");
					String entryChangeType = entry.getString("entrychangetype");
					BigDecimal joinBaseQty = entry.getBigDecimal("joinbaseqty");// 关联数量
					// 删除时关联数量>0
					if (ZERO.compareTo(joinBaseQty) < 0 && ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
						// A cancel-typed row with a linked quantity above zero is rejected; for
						// example, joinbaseqty 5 gives an error and 0 passes.
						addMessage(data,
								String.format(ResManager.loadKDString("物料明细第%1$s行的“关联数量”大于0，不能删除。", "XPurPlanSubmitValidator_0",
										"scmc-pm-opplugin", new Object[0]), seq),
								ErrorLevel.Error);
					}
					BigDecimal baseQty = entry.getBigDecimal("baseqty"); // 基本数量
					BigDecimal qty = entry.getBigDecimal("qty");
					// Outside change mode, a null or zero qty is an error whatever the row's
					// change type.
					if (!rowCancel) {
						// 非变更场景下：需求申请单 数量不能为空、不能为0
						if ((qty == null) || (qty.compareTo(ZERO) == 0)) {
							addErrorMessage(data, ResManager.loadKDString("请填写“物料明细”第%s行“数量”。",
									"XPurorderSubmitValidator_2", "scmc-pm-opplugin", new Object[] { seq }));
						}
					} else {
						// 变更单中变更类型为删除的，不做校验
						if (!ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
							// In change mode, a non-update row such as a new row must have a
							// quantity. An update row set to zero is rejected only when its source
							// entry still has a positive quantity: source 10 changed to 0 gives an
							// error, while source 0 changed to 0 passes.
							if (qty == null || ZERO.compareTo(qty) == 0) {
								// 变更后数量不能为空
								if (!ChangeTypeEnum.UPDATE.getValue().equals(entryChangeType)) {
									addErrorMessage(data,
											ResManager.loadKDString("请填写“物料明细”第%s行“数量”。",
													"XPurorderSubmitValidator_2", "scmc-pm-opplugin",
													new Object[] { seq }));
								} else {
									// Looks up the row by entrysrcid. If the row was not queried,
									// srcQty is null and no error is raised.
									BigDecimal srcQty = srcBillEntryMap.get(entry.getLong("entrysrcid"));
									// 更新场景下，变更数量为0且来源分录数量大于0，则提示
									if (srcQty != null && srcQty.compareTo(ZERO) > 0) {
										addErrorMessage(data,
												ResManager.loadKDString("请填写“物料明细”第%s行“数量”。",
														"XPurorderSubmitValidator_2", "scmc-pm-opplugin",
														new Object[] { seq }));
									}
								}
							}
						}
					}

					// 变更后数量不能小于关联数量
					if ((baseQty != null) && (baseQty.compareTo(joinBaseQty) < 0)
							&& (ChangeTypeEnum.UPDATE.getValue().equals(entryChangeType))) {
						// Compares base quantities, not qty. For example, an update row with
						// baseqty 3 and joinbaseqty 5 is rejected.
						addMessage(data,
								String.format(ResManager.loadKDString("物料明细第%1$s行变更后的“数量”必须大于等于“关联数量”。",
										"XPurPlanSubmitValidator_1", "scmc-pm-opplugin", new Object[0]), seq),
								ErrorLevel.Error);
					}
				}
				// This rule applies only outside change mode. The loop stops at the first row that
				// is not cancel-typed, so one such row is enough to pass.
				if (!rowCancel) {
					boolean isAllCancel = true;
					for (int i = 0; i < entrys.size(); i++) {
						DynamicObject billEntry = entrys.get(i);
						if (!ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("entrychangetype"))) {
							isAllCancel = false;
							break;
						}
					}
					if (isAllCancel) {
						addMessage(data,
								ResManager.loadKDString("物料明细不允许全部取消。", "XPurPlanSubmitValidator_2",
										"scmc-pm-opplugin", new Object[0]),
								ErrorLevel.Error);
					}
				}
			}
		}

	}

	/**
	 * 查询变更数量为0的更新分录所对应的来源需求申请分录数量
	 * 
	 * @param isEnableXSPurOrderBill 是否启用相关单据参数
	 * @param cancelDelete           是否为变更场景
	 * @return 来源分录id与数量的映射
	 */
	private Map<Long, BigDecimal> querySrcBillEntryMap(Boolean isEnableXSPurOrderBill, Boolean cancelDelete) {
		// Returned empty on every early exit, so callers always get a map.
		Map<Long, BigDecimal> result = new HashMap<Long, BigDecimal>(16);
		if (isEnableXSPurOrderBill == null || !isEnableXSPurOrderBill) {
			return result;
		}
		Set<Long> srcBillEntryIds = new HashSet<Long>(16);
		// 收集来源分录id
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			// Outside change mode no ids are gathered, which leaves the map empty.
			if (bill == null || cancelDelete == null || !cancelDelete) {
				continue;
			}
			DynamicObjectCollection xBillEntry = bill.getDynamicObjectCollection("billentry");
			if (xBillEntry == null || xBillEntry.size() == 0) {
				continue;
			}
			for (int i = 0; i < xBillEntry.size(); i++) {
				DynamicObject entry = xBillEntry.get(i);
				if (entry != null) {
					BigDecimal qty = entry.getBigDecimal("qty");
					String changeType = entry.getString("entrychangetype");
					// 更新场景下变更数量为0
					if (qty != null && qty.compareTo(ZERO) == 0
							&& ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
						// Uses the same test the update branch of validate applies: an update row
						// whose qty is exactly zero.
						srcBillEntryIds.add(entry.getLong("entrysrcid"));// 来源分录id
					}
				}
			}
		}
		if (srcBillEntryIds.isEmpty()) {
			return result;
		}
		// 查询来源需求申请分录数量
		QFilter filter = new QFilter("billentry.id", "in", srcBillEntryIds);
		// Queries pm_purplanbill rows whose entry id is in the collected set, one row per entry.
		// The try block closes the DataSet.
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purplanbill",
				"id,billentry.id as entryid,billentry.qty as qty", new QFilter[] { filter }, null);) {
			while (queryDataSet != null && queryDataSet.hasNext()) {
				Row row = queryDataSet.next();
				// If an entry id appears twice, the later row's qty overwrites the earlier one.
				result.put(row.getLong("entryid"), row.getBigDecimal("qty"));
			}
		}
		return result;

	}
}
