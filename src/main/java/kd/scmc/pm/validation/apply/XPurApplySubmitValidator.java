/*
 * Submit validator for purchase-apply change bills. validate asks ChangeModelHelper.isRowCancel
 * whether the entity works in row-cancel mode, fills srcBillEntryMap with the source
 * pm_purapplybill entry quantities for that mode, and then checks each bill. In row-cancel mode a
 * zero qty is rejected on new rows, and on updated rows only when the source row had a positive
 * qty. In the other mode any row with a null or zero qty is rejected, and so is a bill whose rows
 * are all cancel-type. The map is filled once per validate call before any bill is checked, and
 * checkQty relies on that order.
 */
package kd.scmc.pm.validation.apply;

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
import kd.scmc.pm.enums.ChangeTypeEnum;

/**
* @description 采购申请变更单提交校验器
*/
public class XPurApplySubmitValidator  extends AbstractValidator {

	/**
	 * Maps a source entry id to its source qty. It is replaced on each validate call and stays
	 * empty unless row-cancel mode found updated rows with zero qty.
	 */
	private Map<Long, BigDecimal> srcBillEntryMap = new HashMap<>(16);

	@Override
	public void validate() {
		Boolean rowCancel = ChangeModelHelper.isRowCancel(this.getEntityKey());
		// 查询原单物料明细数量
		this.srcBillEntryMap = this.querySrcBillEntryMap(rowCancel);
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			if (bill != null) {
				if (rowCancel) {
					this.checkQty(data);
				} else {
					this.checkAllCancelAndQty(data);
				}
			}
		}
	}

	// 校验分录不能全部取消且数量不能为0
	private void checkAllCancelAndQty(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		if (entrys != null && !entrys.isEmpty()) {
			// Starts true and turns false at the first row whose entrychangetype is not CANCEL, so
			// rows CANCEL and UPDATE leave it false.
			boolean isAllCancel = true;// 全部为整单取消
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject billEntry = entrys.get(i);
				if (!ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("entrychangetype"))) {
					isAllCancel = false;
				}
				// The qty is checked on every row, including cancel-type rows.
				BigDecimal qty = billEntry.getBigDecimal("qty");
				if (qty == null || BigDecimal.ZERO.compareTo(qty) == 0) {
					String errmsg = String.format(ResManager.loadKDString("请填写“物料明细”第%s行“数量”。",
							"XPurorderSubmitValidator_2", "scmc-pm-opplugin", new Object[0]), i + 1);
					this.addMessage(data, errmsg, ErrorLevel.Error);
				}
			}
			// The all-cancel error is added on top of any per-row qty errors already recorded.
			if (isAllCancel) {
				addErrorMessage(data,
						ResManager.loadKDString("物料明细不允许全部取消。", "XPurApplySubmitValidator_0", "scmc-pm-opplugin", new Object[0]));
			}
		}
	}

	private void checkQty(ExtendedDataEntity extend) {
		DynamicObject xBill = extend.getDataEntity();
		DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("billentry");
		if (xBillEntry == null || xBillEntry.isEmpty()) {
			return;
		}
		for (int i = 0; i < xBillEntry.size(); i++) {
			int seq = i + 1;
			DynamicObject entry = xBillEntry.get(i);
			if (entry != null) {
				BigDecimal qty = entry.getBigDecimal("qty");
				String changeType = entry.getString("entrychangetype");
				if (qty != null && qty.compareTo(BigDecimal.ZERO) == 0
						&& ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
					// An empty map means no source quantities were found, so updated rows with
					// zero qty pass.
					if (this.srcBillEntryMap.isEmpty()) {
						continue;
					}
					Long srcEntryId = entry.getLong("entrysrcid");
					// An updated row whose source id is missing from the map passes without error.
					if (srcEntryId != null && this.srcBillEntryMap.get(srcEntryId) != null) {
						BigDecimal srcQty = this.srcBillEntryMap.get(srcEntryId);
						// The error is raised only when the source qty was positive: a source of 5
						// changed to 0 fails, while a source of 0 kept at 0 passes.
						if (srcQty != null && srcQty.compareTo(BigDecimal.ZERO) > 0) {
							addErrorMessage(extend, ResManager.loadKDString("请填写“物料明细”第%s行“数量”。",
									"XPurorderSubmitValidator_2", "scmc-pm-opplugin", new Object[] { i + 1 }));
						}
					}
				}
				// A new row with zero qty always fails; a null qty is not flagged in this mode.
				if (qty != null && qty.compareTo(BigDecimal.ZERO) == 0
						&& ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
					addErrorMessage(extend, ResManager.loadKDString("请填写“物料明细”第%s行“数量”。",
							"XPurorderSubmitValidator_2", "scmc-pm-opplugin", new Object[] { seq }));
				}
			}
		}
	}

	/**
	 * 查询原单物料明细数量<br>
	 *
	 * @param cancelDelete 是否为行取消模式，true是，false否
	 * @return 行数量映射map
	 */
	private Map<Long, BigDecimal> querySrcBillEntryMap(Boolean cancelDelete) {
		Map<Long, BigDecimal> result = new HashMap<>(16);
		Set<Long> srcBillEntryIds = new HashSet<>(16);
		// 收集原单分录id
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			if (bill == null) {
				continue;
			}
			// Ids are collected only from updated rows with zero qty, the same condition checkQty
			// tests. Outside row-cancel mode nothing is collected and no query runs.
			if (cancelDelete != null && cancelDelete) {
				DynamicObjectCollection xBillEntry = bill.getDynamicObjectCollection("billentry");
				if (xBillEntry == null || xBillEntry.size() == 0) {
					continue;
				}
				for (int i = 0; i < xBillEntry.size(); i++) {
					DynamicObject entry = xBillEntry.get(i);
					if (entry == null) {
						continue;
					}
					BigDecimal qty = entry.getBigDecimal("qty");
					String changeType = entry.getString("entrychangetype");
					if (qty != null && qty.compareTo(BigDecimal.ZERO) == 0
							&& ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
						// 更新分录，收集原单分录id
						srcBillEntryIds.add(entry.getLong("entrysrcid"));
					}
				}
			}
		}
		// Returning early avoids running a query with an empty in-filter.
		if (srcBillEntryIds.isEmpty()) {
			return result;
		}
		// 查询物料明细
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"pm_purapplybill", "id,billentry.id as entryid,billentry.qty as qty",
				new QFilter[] { new QFilter("billentry.id", "in", srcBillEntryIds) }, null)) {
			while (queryDataSet != null && queryDataSet.hasNext()) {
				Row row = queryDataSet.next();
				// Results are keyed by entry id; if the same id appears again, the later row's qty
				// replaces the earlier one.
				result.put(row.getLong("entryid"), row.getBigDecimal("qty"));
			}
		}
		return result;
	}
}
