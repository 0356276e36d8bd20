/*
 * Tax fill-back plugin for procurement bills. It declares the currency, amount and tax fields to
 * load, and for purchase-order and xs purchase-order bills it also declares the payment-plan and
 * dimension fields. synchTaxAmount groups the tax allocation records by bizbillentryid and hands
 * them to PmAmountReCalculator, which applies the tax amounts, recomputes the amounts and builds
 * the fill-back object. A multi-tax result travels through the operation option variable
 * isMultiTax to executeFillBackExt, which blanks the entry tax rates and then recalculates the
 * payment plan for order bills. The flag only reaches executeFillBackExt when synchTaxAmount has
 * set it earlier in the same operation.
 */
package kd.scmc.pm.opplugin.taxc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.opplugin.AbstractTradingTaxFilBackOp;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.pm.business.handler.PmAmountReCalculator;
import kd.scmc.pm.business.helper.PurOrderBillHelper;

/**
 *
 * 采购中心-税额同步插件
 */
public class PmTradingTaxFillBackOp extends AbstractTradingTaxFilBackOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("settlecurrency");
        fieldKeys.add("currency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("exchangetype");

        fieldKeys.add("taxamount");
        fieldKeys.add("curtaxamount");
        fieldKeys.add("price");
        fieldKeys.add("qty");
        fieldKeys.add("taxrate");
        fieldKeys.add("taxrateid");
        fieldKeys.add("discounttype");
        fieldKeys.add("discountrate");
        fieldKeys.add("discountamount");
        fieldKeys.add("amount");
        fieldKeys.add("amountandtax");
        fieldKeys.add("curamount");
        fieldKeys.add("curamountandtax");
        fieldKeys.add("priceandtax");
        fieldKeys.add("totaltaxamount");
        //订单总额
        fieldKeys.add("totalallamount");

        //采购单-付款执行计划的同步
        String billEntityKey = this.billEntityType.getName();
        // This is the same entity-key test that calculatePayPlan uses, so the payment fields are
        // loaded exactly for the bills whose plan is recalculated.
        if (isPurOrderOrPurXsOrder(billEntityKey)) {
            //付款条件
            fieldKeys.add("paycondition");
            fieldKeys.add("isprepay");
            fieldKeys.add("paydate");
            fieldKeys.add("payrate");
            fieldKeys.add("payname");
            fieldKeys.add("payentrychangetype");
            fieldKeys.add("payamount");
            fieldKeys.add("purbillentry_pay");

            //付款预计时间
            fieldKeys.add("biztime");
            //付款比例
            fieldKeys.add("ispayrate");

            // 维度字段
            Set<String> dimFieldPaths = AmountPlanContextHelper.getAllPossibleDimFieldPaths(billEntityKey);
            fieldKeys.addAll(dimFieldPaths);
        }
    }

    /**
     * True only for pm_purorderbill and pm_xspurorderbill, compared by exact string.
     */
    private boolean isPurOrderOrPurXsOrder(String billEntityKey) {
        return "pm_purorderbill".equals(billEntityKey) || "pm_xspurorderbill".equals(billEntityKey);
    }


    @Override
    protected TaxcRecordFillBack synchTaxAmount(final DynamicObject bill, final String entry, final List<DynamicObject> records) {
        // 执行税额同步时，必须返回一个回写对象
        final TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        // If the bill, the entry or the records is null, an empty TaxcRecordFillBack is returned,
        // so the caller never gets null.
        if (null != bill && records != null && entry != null) {
            // 根据 bizbillentryid 对税分摊记录分组，为下一步的税额计算做准备
            final Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = groupTaxRecordsByEntryId(records);

            // 处理税额：存在多税率时设置单据标记
            this.operateOption.removeVariable("isMultiTax");
            final boolean isMultiTax = PmAmountReCalculator.processTaxAmounts(bill, entry, taxRecordsGroupedByEntryId);
            if (isMultiTax) {
                this.operateOption.setVariableValue("isMultiTax", "true");
            }

            // 计算金额
            PmAmountReCalculator.calculateAmounts(bill);

            // 生成回写对象
            return PmAmountReCalculator.buildFillBack(bill);
        }
        // Reached only on the null-argument path.
        return fillBack;
    }


    private Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(final List<DynamicObject> records) {
        final Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = new HashMap<>();
        // 遍历所有税金记录，并根据 bizbillentryid 进行分组
        for (final DynamicObject taxRecord : records) {
            final Long entryId = taxRecord.getLong("bizbillentryid");
            // 递增加入每一行的税分摊记录
            taxRecordsGroupedByEntryId.computeIfAbsent(entryId, k -> new ArrayList<>()).add(taxRecord);
        }
        return taxRecordsGroupedByEntryId;
    }


    @Override
    protected void executeFillBackExt(DynamicObject sourceBill, DynamicObject billNew) {
        super.executeFillBackExt(sourceBill, billNew);

        // 多税率时，置空分录的税率信息
        if (this.operateOption.containsVariable("isMultiTax") && "true".equals(this.operateOption.getVariableValue("isMultiTax"))) {
            // Every row of billentry is cleared, not only the rows that carried several tax rates.
            DynamicObjectCollection collection = sourceBill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : collection) {
                row.set("taxrateid", null);
                row.set("taxrate", null);
            }
            // The flag is removed after use so the next bill starts without it.
            this.operateOption.removeVariable("isMultiTax");
        }


        //采购单-付款执行计划的同步
        calculatePayPlan(sourceBill);
    }

    /**
     * 采购单-同步付款执行计划
     *
     * @param bill 业务模型对象
     */
    private void calculatePayPlan(DynamicObject bill) {

        String billEntityKey = this.billEntityType.getName();
        if (isPurOrderOrPurXsOrder(billEntityKey)) {
            // The context is always built for pm_purorderbill, including when the bill is
            // pm_xspurorderbill.
            CommonContext payPlanCommonText = PurOrderBillHelper.getPayPlanCommonText("pm_purorderbill");

            AmountPlanHelper.calAmountPlanForDynamicObject(payPlanCommonText, bill);
        }
    }

}
