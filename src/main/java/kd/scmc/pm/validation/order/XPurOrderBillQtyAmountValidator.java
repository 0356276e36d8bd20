/*
 * Checks purchase-order change bills and records one error message for each rule that a row
 * breaks. A first pass always runs. It decides whether cancelled material rows, delivery-plan rows
 * and payment-plan rows may be removed, and whether kept payment-plan rows have a positive amount.
 * An extension point is then called once for the whole batch, and the map it returns can switch
 * off the quantity pass and the amount pass separately. Those two passes look only at rows marked
 * as updates and require upper limits to stay at or above what is already linked or executed.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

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
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.sdk.scmc.pm.extpoint.IXPurOrderCasePlugin;

/**
 * @description 采购订单数量和金额校验
 */
public class XPurOrderBillQtyAmountValidator extends AbstractValidator {
    /**
     * Shared zero used as the baseline in the sign tests below; compareTo is used throughout, so
     * values such as 0.00 and 0 count as equal.
     */
    private final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Compared with a payment row's pretime point; together with the contract source entity and
     * the prepay flag it blocks deleting that payment-plan row.
     */
    private static final String PRETIMEPOINT_CONM = "A";
    private static final String CONM_PURCONTRACT = "conm_purcontract";
    /**
     * Used only to record extension-point failures before they are rethrown.
     */
    private static final Log LOG = LogFactory.getLog(XPurOrderBillQtyAmountValidator.class);

    @Override
    public void validate() {
        // The deletion rules run for every entity before the extension point is consulted, so its
        // result cannot switch them off.
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
            // 检查是否可删行
            if (billentry != null && billentry.size() > 0) {
                for (DynamicObject entryRow : billentry) {
                    String entrychangetype = entryRow.getString("entrychangetype");
                    int seq = entryRow.getInt("seq");
                    BigDecimal joinbaseqty = entryRow.getBigDecimal("joinbaseqty");
                    BigDecimal joinpayablepriceqty = entryRow.getBigDecimal("joinpayablepriceqty");
                    BigDecimal returnbaseqty = entryRow.getBigDecimal("returnbaseqty");
                    BigDecimal returnreceiptbaseqty = entryRow.getBigDecimal("returnreceiptbaseqty");
                    BigDecimal joinamount = entryRow.getBigDecimal("joinamount");
                    BigDecimal performamount = entryRow.getBigDecimal("performamount");
                    // Only rows whose change type is CANCEL, a requested deletion, are tested
                    // here; every row still gets the delivery-plan check below.
                    if (ChangeTypeEnum.CANCEL.getValue().equals(entrychangetype)) {
                        BigDecimal receivebaseqty = entryRow.getBigDecimal("receivebaseqty");
                        BigDecimal joinpayablebaseqty = entryRow.getBigDecimal("joinpayablebaseqty");
                        BigDecimal payableamount = entryRow.getBigDecimal("payableamount");
                        boolean receivebaseqtyIsGreaterZero = receivebaseqty.compareTo(ZERO) > 0;
                        // Linked quantity is acceptable when nothing is linked, or when everything
                        // received has come back through stock returns or receipt returns.
                        // Example: joinbaseqty 5, receivebaseqty 5, returnbaseqty 5 passes by the
                        // second clause; with receivebaseqty 0 and joinbaseqty 3 every clause is
                        // false, because the equality clauses require a receipt above zero.
                        boolean CheckLinkedQuantity = ZERO.compareTo(joinbaseqty) == 0
                                || (receivebaseqtyIsGreaterZero && receivebaseqty.compareTo(returnbaseqty) == 0)
                                || (receivebaseqtyIsGreaterZero && receivebaseqty.compareTo(returnreceiptbaseqty) == 0);
                        // The payable-verification quantity passes when nothing is verified, or
                        // when the received quantity equals the receipt-returned quantity; the
                        // stock-return path is not accepted here.
                        boolean CheckVerificationQuantity = ZERO.compareTo(joinpayablebaseqty) == 0
                                || (receivebaseqtyIsGreaterZero && receivebaseqty.compareTo(returnreceiptbaseqty) == 0);
                        boolean CheckPerformAmount = ZERO.compareTo(performamount) == 0;
                        boolean CheckJoinAmount = ZERO.compareTo(joinamount) == 0;
                        boolean CheckPayableAmount = ZERO.compareTo(payableamount) == 0;
                        // All five conditions must hold, so a single non-zero amount such as
                        // payableamount 10 blocks the deletion and adds one message naming the
                        // row's seq.
                        boolean IfDeleteRow = CheckLinkedQuantity && CheckVerificationQuantity && CheckPerformAmount && CheckJoinAmount && CheckPayableAmount;
                        if (!IfDeleteRow) {
                            // This message passes seq as an argument to loadKDString with a {0}
                            // placeholder and goes through addErrorMessage, while the other
                            // messages use String.format with addMessage.
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("物料明细第{0}行不满足删行条件（关联基本数量/关联验收应付基本数量/关联付款金额/关联金额/应付金额未清零，或已收货数量与退库/退验数量未持平），暂不允许删行。", "PM-W-620140", "scmc-pm-opplugin", new Object[] { seq }));

                        }
                    }
                    // 交货计划行的收货数量大于0时不能删除
                    DynamicObjectCollection deliverentryCol = entryRow.getDynamicObjectCollection("purbillentry_deliver");
                    // A delivery row marked CANCEL with planned receipt above zero is reported
                    // with both the material seq and the delivery seq. For example, planreceiveqty
                    // 0 may be deleted but 0.5 may not.
                    if (deliverentryCol != null && deliverentryCol.size() > 0) {
                        for (DynamicObject deliverentryRow : deliverentryCol) {
                            int deliver_seq = deliverentryRow.getInt("seq");
                            String delentrychangetype = deliverentryRow.getString("delentrychangetype");
                            BigDecimal planreceiveqty = deliverentryRow.getBigDecimal("planreceiveqty");
                            if (ZERO.compareTo(planreceiveqty) < 0 && ChangeTypeEnum.CANCEL.getValue().equals(delentrychangetype)) {
                                this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("物料明细第%1$s行的交货计划第%2$s行的“收货数量”大于0，不能删除。", "XPurOrderBillQtyAmountValidator_12", "scmc-pm-opplugin"), seq, deliver_seq), ErrorLevel.Error);
                            }

                        }
                    }
                }
            }
            // 付款计划行校验
            DynamicObjectCollection plancol = dataEntity.getDynamicObjectCollection("purbillentry_pay");
            // Payment-plan rows are read from the bill itself, so this runs even when the bill has
            // no material rows.
            if (plancol != null && plancol.size() > 0) {
                for (DynamicObject planentryRow : plancol) {
                    int seq = planentryRow.getInt("seq");
                    String payentrychangetype = planentryRow.getString("payentrychangetype");
                    BigDecimal payamount = planentryRow.getBigDecimal("payamount");
                    BigDecimal joinpayamount = planentryRow.getBigDecimal("joinpayamount");
                    Boolean isprepay = planentryRow.getBoolean("isprepay");
                    String paysrcbillentity = planentryRow.getString("paysrcbillentity");
                    String pretimepoint = planentryRow.getString("pretimepoint");
                    // Kept rows (any change type other than CANCEL) need a strictly positive
                    // payment amount; payamount 0 or -100 both produce the fill-in error.
                    if (ZERO.compareTo(payamount) >= 0 && !ChangeTypeEnum.CANCEL.getValue().equals(payentrychangetype)) {
                        this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("请填写“付款计划“第%1$s行“付款金额”。", "XPurOrderBillQtyAmountValidator_16", "scmc-pm-opplugin"), seq), ErrorLevel.Error);
                    }
                    // A row being deleted may not already have payments linked to it; a
                    // joinpayamount of 0.01 is enough to block it.
                    if (ZERO.compareTo(joinpayamount) < 0 && ChangeTypeEnum.CANCEL.getValue().equals(payentrychangetype)) {
                        this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("付款计划第%1$s行的“关联付款金额”大于0，不能删除。", "XPurOrderBillQtyAmountValidator_14", "scmc-pm-opplugin"), seq), ErrorLevel.Error);
                    }
                    // Deletion is refused for a prepayment row whose pretime point equals
                    // PRETIMEPOINT_CONM and whose source entity equals CONM_PURCONTRACT.
                    if (isprepay && PRETIMEPOINT_CONM.equals(pretimepoint) && CONM_PURCONTRACT.equals(paysrcbillentity) && ChangeTypeEnum.CANCEL.getValue().equals(payentrychangetype)) {
                        this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("付款计划预付时点为采购合同不能删行。", "XPurOrderBillQtyAmountValidator_20", "scmc-pm-opplugin")), ErrorLevel.Error);
                        // The break ends the payment-plan scan for this entity at the first such
                        // row, so later payment rows of the same bill get none of the three
                        // checks; the outer loop moves on to the next entity.
                        break;
                    }


                }
            }
        }
        // Stays null when no extension result comes back, which leaves both later passes switched
        // on.
        Map<String, Boolean> cancelResult = null;
        try {
            PluginProxy<IXPurOrderCasePlugin> pluginProxy = PluginProxy.create(null, IXPurOrderCasePlugin.class, "SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK", null);
            // The results come back as a list and only its last map is kept, so when several maps
            // are returned the earlier ones have no effect.
            List<Map<String, Boolean>> cancelResults = pluginProxy.callReplace(plugin -> {
                return plugin.cancelCheck();
            });
            if (cancelResults != null && cancelResults.size() > 0) {
                cancelResult = cancelResults.get(cancelResults.size() - 1);
            }
        } catch (Exception e) {
            // Any exception from the extension point becomes a business exception. Its text is the
            // localized scene message followed by the exception's toString, and throwing it means
            // neither later pass runs.
            String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查。", "XPurOrderBillQtyAmountValidator_19", "scmc-pm-opplugin");
            msg = String.format(msg, "SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK");
            msg = new StringBuilder().append(msg).append(e).toString();
            LOG.info(msg);
            throw new KDBizException(msg);
        }
        // The quantity pass is skipped only when the map holds QTYCHECKCANCEL mapped to true; a
        // null map, a missing key or false all keep it, for example {QTYCHECKCANCEL=false} still
        // runs it.
        if (cancelResult == null || cancelResult.get("QTYCHECKCANCEL") == null || !cancelResult.get("QTYCHECKCANCEL")) {
            // 数量校验
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
                if (billentry != null && billentry.size() > 0) {
                    for (DynamicObject billentryRow : billentry) {
                        // 收货上限数量大于等于关联数量
                        int seq = billentryRow.getInt("seq");
                        String entrychangetype = billentryRow.getString("entrychangetype");
                        BigDecimal qty = billentryRow.getBigDecimal("qty");
                        BigDecimal receivebaseqtyup = billentryRow.getBigDecimal("receivebaseqtyup");
                        BigDecimal joinbaseqty = billentryRow.getBigDecimal("joinbaseqty");
                        BigDecimal joinpayablepriceqty = billentryRow.getBigDecimal("joinpayablepriceqty");
                        // For UPDATE rows the receipt upper limit must cover the linked base
                        // quantity, and the changed quantity must cover the quantity already
                        // verified for payables. Example: receivebaseqtyup 8 with joinbaseqty 10
                        // fails, while 10 passes. A null upper limit or null qty skips only its
                        // own comparison.
                        if (ChangeTypeEnum.UPDATE.getValue().equals(entrychangetype)) {
                            if (receivebaseqtyup != null && receivebaseqtyup.compareTo(joinbaseqty) < 0) {
                                this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("物料明细第%1$s行变更后的“收货上限数量”必须大于等于订单的“关联数量”。", "XPurOrderBillQtyAmountValidator_10", "scmc-pm-opplugin"), seq), ErrorLevel.Error);
                            }
                            if (qty != null && qty.compareTo(joinpayablepriceqty) < 0) {
                                this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("物料明细第%1$s行变更后的“数量”必须大于等于订单的“关联验收应付数量”。", "XPurOrderBillQtyAmountValidator_11", "scmc-pm-opplugin"), seq), ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        }
        // The same rule applies with the AMOUNTCHECKCANCEL key; the two flags are independent, so
        // a plugin can keep one pass and drop the other.
        if (cancelResult == null || cancelResult.get("AMOUNTCHECKCANCEL") == null || !cancelResult.get("AMOUNTCHECKCANCEL")) {
            // 金额校验
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
                if (billentry != null && billentry.size() > 0) {
                    for (DynamicObject billentryRow : billentry) {
                        // 上限金额大于等于订单的“关联金额”和“执行金额”
                        int seq = billentryRow.getInt("seq");
                        String entrychangetype = billentryRow.getString("entrychangetype");
                        BigDecimal amountUp = billentryRow.getBigDecimal("amountup");
                        BigDecimal joinAmount = billentryRow.getBigDecimal("joinamount");
                        BigDecimal performAmount = billentryRow.getBigDecimal("performamount");
                        // When any of the three amounts is null the row is passed over entirely.
                        // Otherwise the upper amount must reach the larger of the linked and
                        // executed amounts: amountup 100 with joinamount 80 and performamount 120
                        // fails.
                        if (joinAmount != null && performAmount != null && amountUp != null) {
                            if (ChangeTypeEnum.UPDATE.getValue().equals(entrychangetype) && (amountUp.compareTo(joinAmount) < 0 || amountUp.compareTo(performAmount) < 0)) {
                                this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("物料明细第%1$s行变更后的“上限金额”必须大于等于订单的“关联金额”和“执行金额”。", "XPurOrderBillQtyAmountValidator_18", "scmc-pm-opplugin"), seq), ErrorLevel.Error);
                            }
                        }
                    }
                }
                // 变更类型为变更时,付款计划行上的付款金额必须大于等于关联付款金额
                DynamicObjectCollection plancol = dataEntity.getDynamicObjectCollection("purbillentry_pay");
                // The payment-plan update check sits inside the amount pass, so switching off
                // AMOUNTCHECKCANCEL drops it too. Example: payamount 50 against joinpayamount 60
                // on an UPDATE row fails; CANCEL rows were already covered in the first pass.
                if (plancol != null && plancol.size() > 0) {
                    for (DynamicObject planentryRow : plancol) {
                        int seq = planentryRow.getInt("seq");
                        String payentrychangetype = planentryRow.getString("payentrychangetype");
                        BigDecimal payamount = planentryRow.getBigDecimal("payamount");
                        BigDecimal joinpayamount = planentryRow.getBigDecimal("joinpayamount");
                        if (payamount != null) {
                            if (payamount.compareTo(joinpayamount) < 0 && ChangeTypeEnum.UPDATE.getValue().equals(payentrychangetype)) {
                                this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("付款计划第%1$s行变更后的“付款金额”必须大于等于“关联付款金额”。", "XPurOrderBillQtyAmountValidator_15", "scmc-pm-opplugin"), seq), ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        }
    }
}
