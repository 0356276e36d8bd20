/*
 * Validates purchase order change bills before they become active. Each bill must be unactivated
 * and audited, and an extension point may return flags that switch off the quantity or
 * payment-amount checks. The source orders named by each bill's sourceid are loaded once, in one
 * query built from getQueryFields, and are shared by id with three row checks. Each failed rule is
 * recorded with addMessage against its bill, so one bill can collect several errors. A failing
 * extension aborts the whole validation with an exception.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.ActiveStatusEnum;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.sdk.scmc.pm.extpoint.IXPurOrderCasePlugin;

/**
 * 变更单生效校验器
 *
 */
public class XPurorderBillActiveValidator extends AbstractValidator {

	private static final Log LOG = LogFactory.getLog(XPurorderBillActiveValidator.class);

	@Override
	public void validate() {
		// The status checks only add messages; the later checks still run for every bill in
		// dataEntities.
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject entity = extend.getDataEntity();
			if (!ActiveStatusEnum.UNACTIVE.getValue().equals(entity.get("activestatus"))) {
				this.addMessage(extend,
						ResManager.loadKDString("单据已生效，不能重复生效。", "XPurorderBillActiveValidator_0", "scmc-pm-opplugin"),
						ErrorLevel.Error);
			} else if (!StatusEnum.AUDIT.getValue().equals(entity.get("billstatus"))) {
				this.addMessage(extend, ResManager.loadKDString("单据未审核，不能生效。", "XPurorderBillActiveValidator_1",
						"scmc-pm-opplugin"), ErrorLevel.Error);
			}
		}
		
		/**
		 * 场景化 生效验证 是否取消数量、金额校验
		 */
		Map<String,Boolean> cancelResult = null;
		try {

			// The cancelCheck result may carry the keys QTYCHECKCANCEL and AMOUNTCHECKCANCEL, and
			// a true value skips the matching check further down.
			PluginProxy<IXPurOrderCasePlugin> pluginProxy = PluginProxy.create(
					null, IXPurOrderCasePlugin.class,
					"SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK", null);

			List<Map<String, Boolean>> cancelResults = pluginProxy
					.callReplace(
							plugin -> plugin.cancelCheck());

			// When several plugins answer, only the last map is used; with none, cancelResult
			// stays null and both checks run.
			if (cancelResults != null && cancelResults.size() > 0) {
				cancelResult = cancelResults.get(cancelResults.size() - 1);
			}
		} catch (Exception e) {
			// Any plugin failure stops validation for all bills: the message, with the scenario
			// code and the exception text appended, is logged and thrown as KDBizException.
			String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查。",
					"XPurorderBillActiveValidator_6", "scmc-pm-opplugin");
			msg = String.format(msg,
					"SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK");

			String msgTotal = new StringBuilder(msg).append(e).toString();

			LOG.info(msgTotal);
			throw new KDBizException(msgTotal);
		}

		List<String> queryFields = this.getQueryFields();
		String selectStr = String.join(",", queryFields);
		Set<Long> srcBillIDs = new HashSet<>(16);
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject entity = extend.getDataEntity();
			Long srcBillID = entity.getLong("sourceid");
			srcBillIDs.add(srcBillID);
		}

		// 根据源单ID查询源订单字段值
		Map<Long, DynamicObject> srcBillMap = new HashMap<>(16);
		// One load serves all bills. A sourceid with no matching order gets no map entry, and each
		// check then returns for that bill without a message.
		DynamicObject[] srcBills = BusinessDataServiceHelper.load("pm_purorderbill", selectStr,
				new QFilter[] { new QFilter("id", "in", srcBillIDs) });
		// 按ID建立源订单映射
		for (DynamicObject srcBill : srcBills) {
			srcBillMap.put(srcBill.getLong("id"), srcBill);
		}

		// 预付比例校验
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject entity = extend.getDataEntity();
			Long srcBillID = entity.getLong("sourceid");
			DynamicObject srcBill = srcBillMap.get(srcBillID);
			this.checkPrePayRate(extend, srcBill);
		}

		/**
		 * 场景化校验
		 */
		if (null == cancelResult || null == cancelResult.get("QTYCHECKCANCEL")
				|| !cancelResult.get("QTYCHECKCANCEL")) {
			// 物料明细数量校验
			for (ExtendedDataEntity extend : this.dataEntities) {
				// Runs unless the extension map holds QTYCHECKCANCEL = true; a missing key or
				// false keeps the check.
				DynamicObject entity = extend.getDataEntity();
				Long srcBillID = entity.getLong("sourceid");
				DynamicObject srcBill = srcBillMap.get(srcBillID);
				this.checkEntryQty(extend, srcBill);
			}
		}
		
		/**
		 * 场景化校验
		 */
		if (null == cancelResult || null == cancelResult.get("AMOUNTCHECKCANCEL")
				|| !cancelResult.get("AMOUNTCHECKCANCEL")) {
			// 付款计划金额校验
			for (ExtendedDataEntity extend : this.dataEntities) {
				// Skipped only when AMOUNTCHECKCANCEL is true, read the same way as the quantity
				// switch.
				DynamicObject entity = extend.getDataEntity();
				Long srcBillID = entity.getLong("sourceid");
				DynamicObject srcBill = srcBillMap.get(srcBillID);
				this.checkEntryAmount(extend, srcBill);
			}
		}

	}
	
	/**
	 * Rejects changed prepayment-row rates once the new total falls below what the source order
	 * has already paid. It returns without a message when the source is missing, when
	 * totalallamount is not less than paidallamount, or when there is no prepayment row. Example:
	 * a total of 800 against 1000 paid, with a prepayment row at rate 30 whose source row has rate
	 * 20, gives the error, while a source rate of 30 passes. Each failure returns, so a bill gets
	 * at most one message.
	 */
	private void checkPrePayRate(ExtendedDataEntity extend, DynamicObject srcBill) {

		// 源订单为null，原单据不存在。
		if (null == srcBill) {
			return;
		}

		DynamicObject xBill = extend.getDataEntity();
		// 变更单价税合计不小于订单的已付金额，则直接return
		BigDecimal xTotalAllAmount = xBill.getBigDecimal("totalallamount");
		BigDecimal srcPaidAllAmount = srcBill.getBigDecimal("paidallamount");
		// A null total or a null paid amount does not pass here, so the bill goes on to the row
		// checks.
		if (xTotalAllAmount != null && srcPaidAllAmount != null
				&& xTotalAllAmount.compareTo(srcPaidAllAmount) >= 0) {
			return;
		}

		DynamicObjectCollection xPayEntrys = xBill
				.getDynamicObjectCollection("purbillentry_pay");
		DynamicObjectCollection sPayEntrys = srcBill
				.getDynamicObjectCollection("purbillentry_pay");

		// 无付款计划行信息，则直接return
		if (null == xPayEntrys || xPayEntrys.isEmpty()) {
			return;
		}

		// 只有有预付款行的情况下才进行校验
		boolean hasIsPrePayEntry = false;
		for (int i = 0; i < xPayEntrys.size(); i++) {
			DynamicObject xpayEntry = xPayEntrys.get(i);
			boolean isPrePay = xpayEntry.getBoolean("isprepay");
			if (isPrePay) {
				hasIsPrePayEntry = true;
				break;
			}
		}

		// 没有预付款行，直接返回
		if (!hasIsPrePayEntry) {
			return;
		}

		// 本次变更单价税合计小于订单已付金额，预付行的付款比例不允许修改
		String msg = String.format(
				ResManager.loadKDString(
						"单据编号%1$s，价税合计小于订单已付金额，不允许变更付款计划预付行的付款比例。",
						"XPurorderBillActiveValidator_7", "scmc-pm-opplugin"),
				xBill.getString("billno"));

		for (int i = 0; i < xPayEntrys.size(); i++) {
			DynamicObject xpayEntry = xPayEntrys.get(i);
			boolean isPrePay = xpayEntry.getBoolean("isprepay");
			// 若本次付款计划为预付款
			if (isPrePay) {
				// 源行pkid为空
				Long sourceEntryId = xpayEntry.getLong("sourcepayentryid");
				// A prepayment row without a source row id (null or 0) cannot be matched and is
				// rejected at once.
				if (null == sourceEntryId || sourceEntryId.equals(0L)) {
					this.addMessage(extend, msg, ErrorLevel.Error);
					return;
				}

				// 源订单中无付款计划数据
				BigDecimal xPayRate = xpayEntry.getBigDecimal("payrate");
				// With no source payment rows there is nothing to compare, so the row passes.
				if (null == sPayEntrys || sPayEntrys.isEmpty()) {
					continue;
				}

				// 源订单有付款计划数据
				for (int j = 0; j < sPayEntrys.size(); j++) {
					DynamicObject srcPayEntry = sPayEntrys.get(j);
					if (null == srcPayEntry) {
						continue;
					}
					// A sourcepayentryid that matches no source row raises no error.
					Long srcPayEntryPkValue = (Long) srcPayEntry.getPkValue();
					if (sourceEntryId.compareTo(srcPayEntryPkValue) == 0) {
						// 若原始单据对应行非预付款，或付款比例与变更单本行不同，报错
						boolean sIsPrePay = srcPayEntry.getBoolean("isprepay");
						BigDecimal sPayRate = srcPayEntry.getBigDecimal("payrate");
						// compareTo ignores scale, so rates of 20 and 20.00 count as equal.
						if (!sIsPrePay || xPayRate.compareTo(sPayRate) != 0) {
							this.addMessage(extend, msg, ErrorLevel.Error);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Rejects an UPDATE payment row whose new payamount is below the source row's executed
	 * joinpayamount, matched by sourcepayentryid. Added or cancelled rows pass. Example: 500
	 * executed and a new amount of 400 gives an error for that row, while 500 or more passes.
	 */
	private void checkEntryAmount(ExtendedDataEntity extend, DynamicObject srcBill) {
		// 源订单为null，原单据不存在。
		if (null == srcBill) {
			return;
		}
		// 变更后付款计划数据集合
		DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("purbillentry_pay");
		// 源订单付款计划数据集合
		DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("purbillentry_pay");
		if (null == srcEntrys || srcEntrys.size() == 0) {
			return;
		}
		for (int i = 0; i < entrys.size(); i++) {
			// 当前付款计划明细
			DynamicObject billEntry = entrys.get(i);
			// 源付款计划分录ID
			Long sourceEntryId = billEntry.getLong("sourcepayentryid");
			// 只保留变更行
			if (!ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("payentrychangetype"))) {
				continue;
			}

			for (DynamicObject srcEntry : srcEntrys) {
				// 原单分录ID
				Long srcEntryId = (Long) srcEntry.getPkValue();
				// 匹配
				if (srcEntryId.longValue() != sourceEntryId.longValue()) {
					continue;
				}
				// 分录变更后付款金额
				BigDecimal amount = billEntry.getBigDecimal("payamount");
				if (srcEntry.getBigDecimal("joinpayamount").compareTo(amount) <= 0) {
					continue;
				}
				// The row number is 1-based over the change bill's payment rows.
				int row = i + 1;
				this.addMessage(extend,
						String.format(
								ResManager.loadKDString(
										"付款计划第%1$s行订单变更后的付款金额必须大于订单的已执行金额。",
										"XPurorderBillActiveValidator_2", "scmc-pm-opplugin"),
								row),
						ErrorLevel.Error);
			}
		}
	}

	/**
	 * Requires the source order to have material rows. For each UPDATE row matched by
	 * sourceentryid, the source joinbaseqty must not exceed receivebaseqtyup, and
	 * joinpayablepriceqty must not exceed qty. Example: joinbaseqty 8 with receivebaseqtyup 10,
	 * and joinpayablepriceqty 6 with qty 5, fails on the second comparison.
	 */
	private void checkEntryQty(ExtendedDataEntity extend, DynamicObject srcBill) {

		// 源订单为null，原单据不存在。
		if (null == srcBill) {
			return;
		}
		// 源订单物料明细数据集合
		DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("billentry");
		if (null == srcEntrys || srcEntrys.size() == 0) {
			this.addMessage(extend, ResManager.loadKDString("源订单不存在物料明细，不能生效。",
					"XPurorderBillActiveValidator_4", "scmc-pm-opplugin"), ErrorLevel.Error);
			return;
		}

		// 变更后物料明细数据集合
		DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			// 当前变更物料明细
			DynamicObject billEntry = entrys.get(i);
			// 源订单分录ID
			Long sourceEntryId = billEntry.getLong("sourceentryid");
			// 只保留变更行
			if (!ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("entrychangetype"))) {
				continue;
			}

			for (DynamicObject srcEntry : srcEntrys) {
				// 原单分录ID
				Long srcEntryId = (Long) srcEntry.getPkValue();
				// 匹配
				if (srcEntryId.longValue() != sourceEntryId.longValue()) {
					continue;
				}

				// 物料明细行数量
				BigDecimal qty = billEntry.getBigDecimal("qty");
				// 入库超差上限数量
				BigDecimal baseUpQty = billEntry.getBigDecimal("receivebaseqtyup");

				// 订单的已执行数量均不超过变更后数量时通过
				if ((srcEntry.getBigDecimal("joinbaseqty").compareTo(baseUpQty) <= 0)
						&& (srcEntry.getBigDecimal("joinpayablepriceqty").compareTo(qty) <= 0)) {
					continue;
				}
				int row = i + 1;
				this.addMessage(extend, String.format(ResManager.loadKDString(
						"物料明细第%1$s行变更后的数量必须大于订单的已执行数量。", "XPurorderBillActiveValidator_5", "scmc-pm-opplugin"),
						row), ErrorLevel.Error);
			}
		}
	}

	/**
	 * Lists the source-order fields loaded in validate; a field the checks read from srcBill has
	 * to be listed here to be loaded.
	 */
	private List<String> getQueryFields() {
		// 查询字段
		List<String> fields = new ArrayList<>();
		// 价税合计
		fields.add("totalallamount");
		// 已付金额
		fields.add("paidallamount");
		// 已执行数量
		fields.add("billentry.joinbaseqty");
		// 物料明细的已执行计价数量
		fields.add("billentry.joinpayablepriceqty");
		// 已执行金额
		fields.add("purbillentry_pay.joinpayamount");
		// 是否预付款
		fields.add("purbillentry_pay.isprepay");
		// 付款比例
		fields.add("purbillentry_pay.payrate");
		// 是否预付款
		fields.add("purbillentry_pay.isprepay");
		// The payment entry id is loaded so that getPkValue can be compared with sourcepayentryid.
		fields.add("purbillentry_pay.id");
		return fields;
	}
}
