/*
 * Applies an audited change bill to its original purchase order when the "active" operation runs.
 * Before the transaction, the whole operation is cancelled if any bill is not unactive,
 * uncancelled and audited. At transaction start, the bill ids go to extension plugins for syncing.
 * At transaction end, each bill's source order is found by organization and bill number, and the
 * order gets the bill's header fields. Goods entries and payment plan rows are then updated,
 * cancelled and added, and the order is saved. The changed order ids pass through the operation
 * option variable "purorderbillid" to a later comparison step in the same method.
 */
package kd.scmc.pm.opplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.business.custom.ext.bizextplugin.XSPurOrderSynOrderStatusImpl;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.enums.ActiveStatusEnum;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.validation.order.XPurorderBillActiveValidator;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scmc.pm.extpoint.IXPurOrderCasePlugin;

/**
 * 采购订单变更单生效
 */
@SdkDeprecated
public class XPurOrderBillActiveOp extends AbstractOperationServicePlugIn {

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * kd.bos.entity.plugin.AbstractOperationServicePlugIn#onPreparePropertys(
	 * kd.bos.entity.plugin.PreparePropertysEventArgs)
	 */
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {

		super.onPreparePropertys(e);

		// The status fields checked in beforeExecuteOperationTransaction must be in this list. The
		// end-of-transaction step reloads each bill in full, so it does not rely on this list.
		final List<String> keys = e.getFieldKeys();
		keys.add("billno");
		keys.add("org");
		keys.add("cancelstatus");
		keys.add("activestatus");
		keys.add("billstatus");
		keys.add("linkmanphone");
		keys.add("sourceid");
		keys.add("totalallamount");
		keys.add("paidallamount");

		keys.add("billentry"); // 采购单分录
		keys.add("qty");// 订货数量
		keys.add("auxqty");// 订货辅助数量
		keys.add("receivebaseqtyup");
		keys.add("entrychangetype"); // 采购单分录变更类型

		keys.add("purbillentry_pay"); // 付款计划
		keys.add("payamount");// 付款金额
		keys.add("payentrychangetype"); // 付款计划变更类型
		keys.add("sourcepayentryid");// 来源付款计划行id
		keys.add("isprepay");// 预付款
		keys.add("payrate");// 付款比例
		keys.add("sourceno");
		keys.add("sourceentryid");
		keys.add("creator");
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.
	 *      bos.entity.plugin.AddValidatorsEventArgs)
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator runs before the transaction steps below; bills it rejects do not reach
		// them.
		e.addValidator(new XPurorderBillActiveValidator());
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see
	 * kd.bos.entity.plugin.AbstractOperationServicePlugIn#beforeExecuteOperationTransaction(
	 * kd.bos.entity.plugin.args.BeforeOperationArgs)
	 */
	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
		// Only the "active" operation with at least one bill is checked; other operation keys pass
		// untouched.
		if ("active".equals(args.getOperationKey())
				&& !CommonUtils.isNull(args.getDataEntities())) {
			final DynamicObject[] bills = args.getDataEntities();
			for (int i = 0; i < bills.length; i++) {
				final DynamicObject bill = bills[i];
				// The empty branch means the bill passes. A bill must be unactive, uncancelled and
				// audited all at once.
				if (ActiveStatusEnum.UNACTIVE.getValue().equals(bill.get("activestatus"))
						&& BizCancelStatusEnum.UNCANCEL.getValue().equals(bill.get("cancelstatus"))
						&& StatusEnum.AUDIT.getValue().equals(bill.get("billstatus"))) {

				} else {
					// The first failing bill cancels the operation for every bill and ends the
					// loop, so the message names only that bill. For example, with three bills
					// where the second is unaudited, the message names the second and the third is
					// never checked.
					args.cancel = true;
					args.setCancelMessage(
							String.format(
									ResManager.loadKDString(
											"采购订单变更单“%1$s”不是有效单据，不能生效。",
											"XPurOrderBillActiveOp_0",
											"scmc-pm-opplugin", 
											new Object[0]),
							bill.get("billno")));
					return;
				}
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#beginOperationTransaction(kd.
	 *      bos.entity.plugin.args.BeginOperationTransactionArgs)
	 */
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 同步单据生效信息扩展点
		final PluginProxy<IXPurOrderCasePlugin> pluginProxy = PluginProxy
				.create(null, IXPurOrderCasePlugin.class, "SCMC_PM_XSPURORDERBILL_ACTIVE_SYNCBILL", null);
		// 获取单据数据包
		final DynamicObject[] bills = e.getDataEntities();
		// Each primary key is cast to Long, so the bills' keys must be long ids.
		final List<Long> billIDS = new ArrayList<>(bills.length);
		for (final DynamicObject bill : bills) {
			billIDS.add((Long) bill.getPkValue());
		}
		// Plugins registered under the extension key receive every bill id and the entity type
		// name inside the transaction.
		pluginProxy.callReplace(p -> p.activeSynBillInfo(billIDS, this.billEntityType.getName()));
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * kd.bos.entity.plugin.AbstractOperationServicePlugIn#endOperationTransaction(
	 * kd.bos.entity.plugin.args.EndOperationTransactionArgs)
	 */
	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs args) {
		super.endOperationTransaction(args);
		if ("active".equals(args.getOperationKey())
				&& !CommonUtils.isNull(args.getDataEntities())) {
			final DynamicObject[] bills = args.getDataEntities();
			// A set, so a source order targeted by several change bills in one batch is recorded
			// once.
			final Set<Long> srcBillIds = new HashSet<Long>(10);
			for (int i = 0; i < bills.length; i++) {
				// Reset for each bill. It becomes true only when an added entry is copied into the
				// source order, because the bill then needs its own save to keep the new
				// sourceentryid links.
				boolean isAddNewEntry = false;
				DynamicObject bill = bills[i];
				// The bill is reloaded in full because the copying below reads fields such as
				// comment, operator and dept that the prepared field list does not load.
				bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
				
				final String srcBillNo = bill.getString("sourceno");
				final Long orgId = (Long) bill.getDynamicObject("org").getPkValue();
				final QFilter qFilter1 = new QFilter("org", "=", orgId);
				final QFilter qFilter2 = new QFilter("billno", "=", srcBillNo);
				// The source order is the one in the same organization whose billno equals the
				// bill's sourceno. Only its id is loaded here, then the full order is loaded. If
				// none matches, the bill is skipped without error.
				final DynamicObject srcBillPre = BusinessDataServiceHelper.loadSingle(
						"pm_purorderbill", "id", new QFilter[] { qFilter1, qFilter2 });
				if (srcBillPre != null) {
					final DynamicObject srcBill = BusinessDataServiceHelper
							.loadSingle(srcBillPre.getPkValue(), "pm_purorderbill");
					srcBillIds.add((Long) srcBill.getPkValue());
					// 表头
					srcBill.set("comment", bill.get("comment"));
					srcBill.set("operatorgroup", bill.get("operatorgroup"));
					srcBill.set("operator", bill.get("operator"));
					srcBill.set("dept", bill.get("dept"));

					srcBill.set("linkman", bill.get("linkman"));
					srcBill.set("provideraddress", bill.get("provideraddress"));
					srcBill.set("providerlinkman", bill.get("providerlinkman"));
					srcBill.set("totalallamount", bill.get("totalallamount"));
					srcBill.set("totalamount", bill.get("totalamount"));
					srcBill.set("totaltaxamount", bill.get("totaltaxamount"));
					srcBill.set("address", bill.get("address"));

					String version = bill.getString("version");
					// The version is normalised first. Null, "0" or "1.0" become "1", so the order
					// gets version 2, and "3" gives 4. Any other value must be an integer string
					// for Integer.parseInt.
					if (version == null || version.equals("0") || version.equals("1.0")) {
						version = "1";
					}
					srcBill.set("version", Integer.parseInt(version) + 1); // 将生效单据上的版本号+1
					srcBill.set("changestatus", ChangeStatusEnum.CHANGED.getValue());
					srcBill.set("changer", bill.getDynamicObject("creator"));
					srcBill.set("changedate", new Date(System.currentTimeMillis()));

					// 采购单分录
					final DynamicObjectCollection billEntrys = srcBill.getDynamicObjectCollection("billentry");
					final DynamicObjectCollection xBillEntrys = bill.getDynamicObjectCollection("billentry");
					// The three passes run in a fixed order: update, cancel, add. Entries appended
					// by the add pass are therefore never matched by the update or cancel passes.
					if (!CommonUtils.isNull(xBillEntrys)) {
						// 更新
						for (int xIndex = 0; xIndex < xBillEntrys.size(); xIndex++) {
							final DynamicObject xBillEntry = xBillEntrys.get(xIndex);
							// The change entry points at the order entry it changes through
							// sourceentryid. It is matched against each order entry's primary key,
							// and the first match ends the inner loop.
							final Long xSrcBillEntryID = xBillEntry.getLong("sourceentryid");
							if (ChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get("entrychangetype"))) {
								for (int entryIndex = 0; entryIndex < billEntrys.size(); entryIndex++) {
									final DynamicObject billEntry = billEntrys.get(entryIndex);
									final Long billEntryID = (Long) billEntry.getPkValue();
									// Comparing longValue avoids comparing the two Long objects by
									// reference.
									if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
										billEntry.set("qty", xBillEntry.get("qty"));
										billEntry.set("baseqty", xBillEntry.get("baseqty"));
										billEntry.set("auxqty", xBillEntry.get("auxqty"));
										billEntry.set("price", xBillEntry.get("price"));
										billEntry.set("priceandtax", xBillEntry.get("priceandtax"));
										billEntry.set("taxrate", xBillEntry.get("taxrate"));
										billEntry.set("taxrateid", xBillEntry.get("taxrateid"));
										billEntry.set("amount", xBillEntry.get("amount"));
										billEntry.set("amountandtax", xBillEntry.get("amountandtax"));
										billEntry.set("amountup", xBillEntry.get("amountup"));
										billEntry.set("curamount", xBillEntry.get("curamount"));
										billEntry.set("curamountandtax", xBillEntry.get("curamountandtax"));
										billEntry.set("curtaxamount", xBillEntry.get("curtaxamount"));
										billEntry.set("discountamount", xBillEntry.get("discountamount"));
										billEntry.set("taxamount", xBillEntry.get("taxamount"));
										billEntry.set("entrycomment", xBillEntry.get("entrycomment"));
										billEntry.set("iscontrolqty", xBillEntry.get("iscontrolqty"));
										billEntry.set("receiveqtydown", xBillEntry.get("receiveqtydown"));
										billEntry.set("receiveqtyup", xBillEntry.get("receiveqtyup"));
										billEntry.set("receivebaseqtyup", xBillEntry.get("receivebaseqtyup"));
										billEntry.set("receivebaseqtydown", xBillEntry.get("receivebaseqtydown"));
										billEntry.set("receiveratedown", xBillEntry.get("receiveratedown"));
										billEntry.set("receiverateup", xBillEntry.get("receiverateup"));
										break;
									}
								}
							}
						}

						// 取消
						for (int xIndex = xBillEntrys.size() - 1; xIndex >= 0; xIndex--) {
							final DynamicObject xBillEntry = xBillEntrys.get(xIndex);
							final Long xSrcBillEntryID = xBillEntry.getLong("sourceentryid");
							if (ChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get("entrychangetype"))) {
								for (int entryIndex = billEntrys.size() - 1; entryIndex >= 0; entryIndex--) {
									final DynamicObject billEntry = billEntrys.get(entryIndex);
									final Long billEntryID = (Long) billEntry.getPkValue();
									if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
										// An entry is removed only when return receipt, join,
										// receive, return and join payable base quantities are all
										// zero or less. Its delivery plan rows are cleared before
										// removal. Otherwise the row stays with its quantities and
										// amounts zeroed. For example, an entry with
										// receivebaseqty 5 is kept with qty 0.
										if (billEntry.getBigDecimal("returnreceiptbaseqty")
												.compareTo(BigDecimal.ZERO) <= 0
												&& billEntry.getBigDecimal("joinbaseqty").compareTo(BigDecimal.ZERO) <= 0
												&& billEntry.getBigDecimal("receivebaseqty")
														.compareTo(BigDecimal.ZERO) <= 0
												&& billEntry.getBigDecimal("returnbaseqty")
														.compareTo(BigDecimal.ZERO) <= 0
												&& billEntry.getBigDecimal("joinpayablebaseqty")
														.compareTo(BigDecimal.ZERO) <= 0) {
											final DynamicObjectCollection deliverBillEntrys = billEntry
													.getDynamicObjectCollection("purbillentry_deliver");
											if (!CommonUtils.isNull(deliverBillEntrys)) {
												deliverBillEntrys.clear();
											}
											billEntrys.remove(billEntry);
										} else {
											this.zeroOutEntry(billEntry);
										}
										break;
									}
								}
							}
						}

						// 新增
						for (int xIndex = 0; xIndex < xBillEntrys.size(); xIndex++) {
							final DynamicObject xBillEntry = xBillEntrys.get(xIndex);
							if (ChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get("entrychangetype"))) {
								// Every property except child entries and link entries is copied
								// by name, including "id". The new order entry therefore takes the
								// change entry's id, and the change entry's sourceentryid is
								// pointed back at it.
								final DynamicObject billEntry = billEntrys.addNew();
								for (int propIndex = 0; propIndex < billEntry.getDataEntityType().getProperties()
										.size(); propIndex++) {
									final IDataEntityProperty entityProperty = billEntry
											.getDataEntityType().getProperties().get(propIndex);
									if (entityProperty instanceof EntryProp
											|| entityProperty instanceof LinkEntryProp) {
									} else {
										billEntry.set(entityProperty.getName(),
												xBillEntry.get(entityProperty.getName()));
										if ("id".equals(entityProperty.getName())) {
											isAddNewEntry = true;
											xBillEntry.set("sourceentryid", billEntry.getPkValue());
										}
									}
								}
							}
						}
					}

					final DynamicObjectCollection payBillEntrys = srcBill.getDynamicObjectCollection("purbillentry_pay");
					final DynamicObjectCollection xPayBillEntrys = bill.getDynamicObjectCollection("purbillentry_pay");
					// Runs on the source order before its payment plan rows are changed.
					PurOrderBillHelper.getPrePayAmountSum(new DynamicObject[] { srcBill }, this.operateOption);
					if (!CommonUtils.isNull(xPayBillEntrys)) {
						// 更新
						for (int xPayIndex = 0; xPayIndex < xPayBillEntrys.size(); xPayIndex++) {
							final DynamicObject xPayBillEntry = xPayBillEntrys.get(xPayIndex);
							// Payment rows are matched through sourcepayentryid in the same way
							// goods entries use sourceentryid.
							final Long xSrcBillEntryID = xPayBillEntry.getLong("sourcepayentryid");
							if (ChangeTypeEnum.UPDATE.getValue().equals(xPayBillEntry.get("payentrychangetype"))) {
								for (int payIndex = 0; payIndex < payBillEntrys.size(); payIndex++) {
									final DynamicObject payBillEntry = payBillEntrys.get(payIndex);
									final Long billEntryID = (Long) payBillEntry.getPkValue();
									if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
										payBillEntry.set("payname", xPayBillEntry.get("payname"));
										payBillEntry.set("paydate", xPayBillEntry.get("paydate"));
										payBillEntry.set("payrate", xPayBillEntry.get("payrate"));
										payBillEntry.set("payamount", xPayBillEntry.get("payamount"));
										payBillEntry.set("isprepay", xPayBillEntry.get("isprepay"));
										payBillEntry.set("paidamount", xPayBillEntry.get("paidamount"));
										break;
									}
								}
							}
						}

						// 取消
						for (int xPayIndex = xPayBillEntrys.size() - 1; xPayIndex >= 0; xPayIndex--) {
							final DynamicObject xPayBillEntry = xPayBillEntrys.get(xPayIndex);
							final Long xSrcBillEntryID = xPayBillEntry.getLong("sourcepayentryid");
							// Unlike goods entries, cancelled payment rows are removed without
							// checking any downstream quantities.
							if (ChangeTypeEnum.CANCEL.getValue().equals(xPayBillEntry.get("payentrychangetype"))) {
								for (int payIndex = payBillEntrys.size() - 1; payIndex >= 0; payIndex--) {
									final DynamicObject payBillEntry = payBillEntrys.get(payIndex);
									final Long billEntryID = (Long) payBillEntry.getPkValue();
									if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
										payBillEntrys.remove(payBillEntry);
										break;
									}
								}
							}
						}

						// 新增
						for (int xPayIndex = 0; xPayIndex < xPayBillEntrys.size(); xPayIndex++) {
							final DynamicObject xPayBillEntry = xPayBillEntrys.get(xPayIndex);
							if (ChangeTypeEnum.ADDNEW.getValue().equals(xPayBillEntry.get("payentrychangetype"))) {
								// An added payment row is filled by copying the change row's
								// properties by name, including "id".
								final DynamicObject payBillEntry = payBillEntrys.addNew();
								for (int propIndex = 0; propIndex < payBillEntry.getDataEntityType().getProperties()
										.size(); propIndex++) {
									final IDataEntityProperty entityProperty = payBillEntry
											.getDataEntityType().getProperties().get(propIndex);
									if (xPayBillEntry.get(entityProperty.getName()) instanceof EntryProp
											|| xPayBillEntry
													.get(entityProperty.getName()) instanceof LinkEntryProp) {
									} else {
										payBillEntry.set(entityProperty.getName(),
												xPayBillEntry.get(entityProperty.getName()));
									}
								}
							}
						}
					}
					
                    // XSPurOrderSynOrderStatusImpl runs unless a plugin registered under the key
                    // replaces it. It receives srcBill before the save, so status changes it makes
                    // are saved with the order.
                    PluginProxy<IXPurOrderCasePlugin> pluginProxy = PluginProxy.create(new XSPurOrderSynOrderStatusImpl(), IXPurOrderCasePlugin.class, "SCMC_PM_XSPURORDERBILL_ACTIVE_SYNCSTATUS", null);
                    pluginProxy.callReplaceIfPresent((p) -> {
                        return p.activeSynOrderBillStatus(srcBill);
                    });
					// 保存单据
					SaveServiceHelper.save(new DynamicObject[] { srcBill });
					if (isAddNewEntry) {
						SaveServiceHelper.save(new DynamicObject[] { bill });
					}
				}
			}
			if (!srcBillIds.isEmpty()) {
				// The ids are serialized as JSON into the operation option. If no source order was
				// found, nothing is stored.
				this.getOption().setVariableValue("purorderbillid", SerializationUtils.toJsonString(srcBillIds));
			}
		}
		if ("active".equals(args.getOperationKey())
				&& !CommonUtils.isNull(args.getDataEntities())) {
			// The ids are read back from the option. A blank value means no source order was
			// changed, so the comparison step is skipped.
			final String srcbillidStr = this.getOption().getVariableValue("purorderbillid", null);
			if(StringUtils.isBlank(srcbillidStr)) {
				return;
			}
			// The JSON is read into a raw HashSet and passed on with the option to the helper that
			// compares the orders and runs events.
			final HashSet srcBillIds = SerializationUtils.fromJsonString(srcbillidStr, HashSet.class);
			// 源单比较并执行事件
			PurOrderBillHelper.compareAndExcuteEvent(srcBillIds, "pm_purorderbill", this.getOption());
		}
	}

	/**
	 * 数量置0
	 * 
	 * @param billEntry
	 */
	private void zeroOutEntry(final DynamicObject billEntry) {
		// Used for cancelled entries that already have downstream quantities. Quantities, receive
		// limits and amounts become zero, while price, tax rate, receive rates and the row itself
		// are kept.
		billEntry.set("qty", BigDecimal.ZERO);
		billEntry.set("baseqty", BigDecimal.ZERO);
		billEntry.set("auxqty", BigDecimal.ZERO);
		billEntry.set("receivebaseqtyup", BigDecimal.ZERO);
		billEntry.set("receiveqtyup", BigDecimal.ZERO);
		billEntry.set("receivebaseqtydown", BigDecimal.ZERO);
		billEntry.set("receiveqtydown", BigDecimal.ZERO);
		billEntry.set("amount", BigDecimal.ZERO);
		billEntry.set("amountandtax", BigDecimal.ZERO);
		billEntry.set("amountup", BigDecimal.ZERO);
		billEntry.set("curamount", BigDecimal.ZERO);
		billEntry.set("curamountandtax", BigDecimal.ZERO);
		billEntry.set("curtaxamount", BigDecimal.ZERO);
		billEntry.set("taxamount", BigDecimal.ZERO);
		billEntry.set("discountamount", BigDecimal.ZERO);
	}
}
