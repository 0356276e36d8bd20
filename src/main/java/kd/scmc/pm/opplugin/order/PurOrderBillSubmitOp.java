/*
 * Prepares a purchase order submit. It asks the platform to load header, payment-plan,
 * material-entry and delivery-plan fields, then registers its validators after those of the base
 * class. Before the submit transaction, it copies each material entry's tax-inclusive amount into
 * its confirmed amount when the entry does not control the confirmed amount and the two differ.
 * The field list must cover amountandtax, amountup and iscontrolamountup, which
 * beforeExecuteOperationTransaction reads from every entry.
 */
package kd.scmc.pm.opplugin.order;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.opplugin.AmountPlanValidator;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.validation.order.CanPurControlValidator;
import kd.scmc.pm.validation.order.NeedRequestValidator;
import kd.scmc.pm.validation.order.PurOrderBillDeliverValidator;
import kd.scmc.pm.validation.order.PurOrderBillExpenseItemValidator;
import kd.scmc.pm.validation.order.PurOrderBillMftSupplierValidator;
import kd.scmc.pm.validation.order.PurOrderBillQtySubmitValidator;
import kd.scmc.pm.validation.order.PurOrderBillSettleOrgValidator;
import kd.scmc.pm.validation.order.PurOrderSupplierPurChaseHoldValidator;
import kd.scmc.pm.validation.order.TaxAmountValidator;

/**
 * @Description:采购订单提交操作插件
 */
public class PurOrderBillSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PurOrderBillSubmitOp.class);
    /**
     * 预加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Keys added to this list are the fields loaded for the operation's entities. Values the
        // plugin reads but never requests here may be missing.
        List<String> keys = e.getFieldKeys();

        // 表头
        keys.add("org");
        // 表头
        keys.add("biztime");
        // 表头
        keys.add("operator");
        // 表头
        keys.add("operatorgroup");
        // 表头
        keys.add("dept");
        // 表头
        keys.add("billno");
        // 表头
        keys.add("supplier");
        // 表头
        keys.add("paycondition");
        // 表头
        keys.add("totalallamount");


        // 付款计划
        keys.add("purbillentry_pay");
        // 付款计划
        keys.add("payrate");
        // 付款计划
        keys.add("payamount");
        // 付款计划
        keys.add("payentrychangetype");
        // 付款计划
        keys.add("isprepay");




        // 表体（物料信息）
        keys.add("billentry");
        // 表体（物料信息）
        keys.add("qty");
        // 表体（物料信息）
        keys.add("baseqty");
        // 表体（物料信息）
        keys.add("material");
        // 表体（物料信息）
        keys.add("deliverdate");
        // 表体（物料信息）
        keys.add("expenseitem");
        // 表体（物料信息）
        keys.add("srcbillid");
        // 表体（物料信息）
        keys.add("salbillid");
        // 表体（物料信息）
        keys.add("entrychangetype");
        // 表体（物料信息）
        keys.add("expenseitem");
        // 表体（物料信息）
        keys.add("iscontrolamountup");
        // 表体（物料信息）
        keys.add("amountup");
        // 表体（物料信息）
        keys.add("entryreqdept");
        // 表体（物料信息）
        keys.add("ecostcenter");
        // 表体（物料信息）
        keys.add("ispresent");
        // 表体（物料信息）
        keys.add("entrysettleorg");
        // 表体（物料信息）
        keys.add("ownertype");
        // 表体（物料信息）
        keys.add("profitcenter");
        // 表体（物料信息）
        keys.add("cprofitcenter");

        // 表体 - 交货计划
        keys.add("purbillentry_deliver");
        // 表体 - 交货计划
        keys.add("planqty");
        // 表体 - 交货计划
        keys.add("plandeliverdate");
        //表体-交货计划
        keys.add("delentrychangetype");


        // 合计金额
        keys.add("totalamount");

        // 合计税额
        keys.add("totaltaxamount");

        // 不含税
        keys.add("amount");

        // 税额
        keys.add("taxamount");

        // 含税
        keys.add("amountandtax");

        // 确认金额
        keys.add("amountup");

        keys.add("ispayrate");


        // 结算币
        keys.add("settlecurrency");

        //虚拟订单标识
        keys.add("isvirtualbill");

        keys.add("mftdirect");
        //委外供应商
        keys.add("mftsupplier");

    }

    /**
     * 校验逻辑
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super first keeps any validators the base class registers ahead of the ones
        // added here.
        super.onAddValidators(e);
        e.addValidator(new PurOrderBillDeliverValidator());
        e.addValidator(new NeedRequestValidator());
        // 费用项目校验
        e.addValidator(new PurOrderBillExpenseItemValidator());
        // 供应商采购暂停
        e.addValidator(new PurOrderSupplierPurChaseHoldValidator());

        e.addValidator(new CanPurControlValidator());

        //金额计划校验
        AmountPlanValidator amountPlanValidator = new AmountPlanValidator();
        // The validator gets its own HashMap copy of the helper's plan field mapping. Changes the
        // validator makes to that map do not reach the mapping the helper returns.
        amountPlanValidator.setValidation(new HashMap<>(PurOrderBillHelper.getPlanCommonFieldMapping()));
        e.addValidator(amountPlanValidator);
        e.addValidator(new PurOrderBillSettleOrgValidator());
        //委外供应商校验
        e.addValidator(new PurOrderBillMftSupplierValidator());
        //校验行 含税金额-税额=不含税金额
        e.addValidator(new TaxAmountValidator());
        e.addValidator(new PurOrderBillQtySubmitValidator());



    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        e.getDataEntities();
    }

    /**
     * 不控制确认金额的分录，确认金额同步为含税金额
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // The entities are the ones loaded with the keys from onPreparePropertys.
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty batch has nothing to align, so it returns before any entry is touched.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");

            // 空数据
            if (billEntrys == null || billEntrys.isEmpty()) {
                // Orders with no material entries are skipped and left unchanged.
                continue;
            }

            for (DynamicObject entry : billEntrys) {
                // 含税金额
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");

                // 确认金额
                BigDecimal amountUp = entry.getBigDecimal("amountup");
                // 是否控制确认金额
                boolean isControlAmountUp = entry.getBoolean("iscontrolamountup");

                // All four conditions must hold. compareTo ignores scale, so 100 and 100.00 count
                // as equal and are not rewritten. A null amount on either side leaves the entry
                // untouched. Example: amountandtax 113.00, amountup 100.00 and iscontrolamountup
                // false gives amountup 113.00. With iscontrolamountup true, amountup stays 100.00.
                if (amountAndTax != null
                        && amountUp != null
                        && !isControlAmountUp
                        && amountUp.compareTo(amountAndTax) != 0) {
                    // The change is made before the submit transaction, so the synced confirmed
                    // amount is on the entity when the submit executes.
                    entry.set("amountup", amountAndTax);
                }
            }
        }
    }

}
