/*
 * Adds the fields and validators used when a purchase order change bill is submitted. Goods
 * entries, delivery plan rows and payment plan rows are all checked, along with their change types
 * and the downstream quantities and amounts.
 */
package kd.scmc.pm.opplugin.order;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.pm.validation.order.XPurOrderBillChangePaidAmountValidator;
import kd.scmc.pm.validation.order.XPurOrderBillQtyAmountValidator;
import kd.scmc.pm.validation.order.XPurorderSubmitValidator;

/**
 * 采购订单变更单提交
 */
public class XPurOrderBillSubmitOp extends AbstractOperationServicePlugIn {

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

		// Besides change types and sequence numbers, the list covers the downstream join, receive,
		// return and payment quantities and amounts of each entry. It also covers delivery plan
		// and payment plan fields and source-bill references.
		final List<String> keys = e.getFieldKeys();
		keys.add("billentry"); // 采购单分录;
		keys.add("totalallamount");

		keys.add("entrychangetype"); // 采购单分录变更类型
		keys.add("billentry.seq");
		keys.add("qty"); // 订货数量
		keys.add("baseqty");
		keys.add("receiveqtyup");
		keys.add("receivebaseqtyup");
		keys.add("returnbaseqty");
		keys.add("returnreceiptbaseqty");
		keys.add("joinqty");
		keys.add("joinbaseqty");
		keys.add("joinpayablepriceqty");

		keys.add("amountup");
		keys.add("joinamount");
		keys.add("performamount");
		keys.add("payamt");
		keys.add("amountandtax");

		keys.add("purbillentry_deliver"); // 交货计划;

		keys.add("delentrychangetype"); // 交货计划变更类型
		keys.add("purbillentry_deliver.seq");
		keys.add("planqty"); // 计划数量
		keys.add("planreceiveqty");

		keys.add("purbillentry_pay"); // 付款计划
		keys.add("payentrychangetype"); // 付款计划变更类型
		keys.add("purbillentry_pay.seq");
		keys.add("payamount");
		keys.add("joinpayamount");
		keys.add("isprepay");
		keys.add("paysrcbillentity");
		keys.add("pretimepoint");

		keys.add("sourcebillid");
		keys.add("sourcebillentity");
		keys.add("entrysrcid");
		keys.add("srcbillentity");
		keys.add("isallowoverpay");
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
		// Three validators run on every submitted bill; any one of them can reject it.
		e.addValidator(new XPurorderSubmitValidator());
		e.addValidator(new XPurOrderBillQtyAmountValidator());
		e.addValidator(new XPurOrderBillChangePaidAmountValidator());
	}

}
