/*
 * Blocks changes to the pre-payment rate on a purchase order change bill once the new
 * price-and-tax total falls below what the source order has already paid. validate gathers the
 * source order ids from all change bills and queries the source orders' paid amounts and
 * payment-plan rows in a single query. It also publishes each order's pre-payment total as an
 * option variable. It then hands the per-order maps to checkPrePayRateChanged, which compares each
 * change bill's pre-payment rows against their source rows and adds at most one error per bill.
 */
package kd.scmc.pm.validation.order;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;

/**
 * 更改采购订单，预付比例不可修改
 *
 */
public class XSPurOrderBillChangePrePayRateValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> srcBillIds = new HashSet<>(10);
        // Only the first non-blank source entity name is kept, so every collected source id is
        // queried against that one entity.
        String srcBillEntity = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceBillEntity = bill.getString("sourcebillentity");
            Long sourceBillId = bill.getLong("sourcebillid");
            if (StringUtils.isBlank(srcBillEntity) && StringUtils.isNotBlank(sourceBillEntity)) {
                srcBillEntity = sourceBillEntity;
            }
            // A zero or missing source id means the bill has no source order and is left out of
            // the query.
            if (sourceBillId != null && sourceBillId != 0L) {
                srcBillIds.add(sourceBillId);
            }
        }

        // With no source entity or no source ids there is nothing to compare against, so no bill
        // gets an error.
        if (StringUtils.isBlank(srcBillEntity) || srcBillIds == null || srcBillIds.isEmpty()) {
            return;
        }

        QFilter idFilter = new QFilter("id", "in", srcBillIds);
        //订单id与预付行付款金额合计映射
        Map<Long, BigDecimal> sumPayAmount = new HashMap<>(10);
        //源订单已付金额
        Map<Long, BigDecimal> srcBillPaidAmountMap = new HashMap<>(10);
        //付款明细id与其他属性映射 key 付款明细id; value key属性名 比例 是否是预付款; value value值
        Map<Long, Map<String, Object>> srcBillPayEntryMap = new HashMap<>(10);

        // Each result row is one source order joined with one of its payment-plan rows, so
        // order-level fields such as paidallamount repeat for every payment row of the same order.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillEntity,
                "id,totalallamount,paidallamount,purbillentry_pay.id payentryid," +
                        "purbillentry_pay.payamount as payamount," +
                        "purbillentry_pay.payrate payrate," +
                        "purbillentry_pay.pretimepoint pretimepoint," +
                        "purbillentry_pay.isprepay isprepay",
                new QFilter[]{idFilter}, null)) {

            for (Row row : dataSet) {
                Long id = row.getLong("id");
                BigDecimal paidallamount = row.getBigDecimal("paidallamount");
                srcBillPaidAmountMap.put(id, paidallamount);

                // Payment rows are keyed by their own entry id, which is what a change bill row
                // stores in payentrysrcid, so lookups later need no order id.
                Long payentryid = row.getLong("payentryid");
                String pretimepoint = row.getString("pretimepoint");
                BigDecimal payamount = row.getBigDecimal("payamount");
                BigDecimal payrate = row.getBigDecimal("payrate");
                Boolean isprepay = row.getBoolean("isprepay");
                Map<String, Object> srcPayEntry = new HashMap<>(3);
                srcPayEntry.put("payrate", payrate);
                srcPayEntry.put("isprepay", isprepay);
                srcBillPayEntryMap.put(payentryid, srcPayEntry);

                // Only pre-payment rows whose pretimepoint is "B" or a single space add to the
                // order's total; for example, pre-payment rows of 300 and 200 with timepoint "B"
                // give a sum of 500.
                if (isprepay != null && isprepay && ("B".equals(pretimepoint) || " ".equals(pretimepoint))) {
                    BigDecimal sum = sumPayAmount.get(id) == null ? BigDecimal.ZERO : sumPayAmount.get(id);
                    sum = sum.add(payamount);
                    sumPayAmount.put(id, sum);
                }
            }

            // The per-order sums are stored as string option variables under a key built from the
            // order id, for other code sharing this operation option to read.
            sumPayAmount.entrySet().forEach(entry->
                    this.getOption().setVariableValue(PurOrderBillHelper.getBillPayMountKey(entry.getKey()), entry.getValue().toString())
            );
        }

        // An empty paid-amount map means the query matched no source order, so no check can run.
        if (srcBillPaidAmountMap.isEmpty()) {
            return;
        }

        // The ids are read again rather than reused from the first loop because each bill needs
        // its own source id paired with its own data entity.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject xbill = dataEntity.getDataEntity();
            Long sourceBillId = xbill.getLong("sourcebillid");
            if (sourceBillId != null && Long.compare(sourceBillId, 0L) != 0) {
                checkPrePayRateChanged(dataEntity, sourceBillId, srcBillPaidAmountMap, srcBillPayEntryMap);
            }
        }
    }

    /**
     * Stops at the first offending pre-payment row, so a bill gets at most one error message, and
     * uses the shared message text for every failure case.
     */
    private void checkPrePayRateChanged(ExtendedDataEntity dataEntity, Long sourceBillId, Map<Long, BigDecimal> srcBillPaidAmountMap, Map<Long, Map<String, Object>> srcBillPayEntryMap) {
        DynamicObject xbill = dataEntity.getDataEntity();

        BigDecimal xTotalAmount = xbill.getBigDecimal("totalallamount");
        BigDecimal srcPaidAmount = srcBillPaidAmountMap.get(sourceBillId);

        //现在的总价税合计 大于等于 源单已付金额 不再校验预付比例
        if (xTotalAmount != null && srcPaidAmount != null && xTotalAmount.compareTo(srcPaidAmount) >= 0) {
            return;
        }

        DynamicObjectCollection xPayEntrys = xbill.getDynamicObjectCollection("purbillentry_pay");
        if (xPayEntrys == null || xPayEntrys.isEmpty()) {
            return;
        }

        // A bill without any pre-payment row has no rate to protect, so the message is only built
        // when at least one such row exists.
        boolean hasIsPrePayEntry = false;
        for (int i = 0; i < xPayEntrys.size(); i++) {
            DynamicObject xpayEntry = xPayEntrys.get(i);
            boolean isPrePay = xpayEntry.getBoolean("isprepay");
            if (isPrePay) {
                hasIsPrePayEntry = true;
                break;
            }
        }
        if (!hasIsPrePayEntry) {
            return;
        }
        String msg = String.format(ResManager.loadKDString("单据编号%1$s，价税合计小于订单已付金额，不允许变更付款计划预付行的付款比例。",
                "XSPurOrderBillChangePrePayRateValidator_0", "scmc-pm-opplugin", new Object[0]),
                xbill.getString("changebillno"));

        for (int i = 0; i < xPayEntrys.size(); i++) {
            DynamicObject xpayEntry = xPayEntrys.get(i);

            boolean isPrePay = xpayEntry.getBoolean("isprepay");

            if (isPrePay) {
                Long sourceEntryId = xpayEntry.getLong("payentrysrcid");
                // A pre-payment row with no source payment row counts as a change, because it was
                // added during the change.
                if (sourceEntryId == null || sourceEntryId.equals(0L)) {
                    addMessage(dataEntity, msg, ErrorLevel.Error);
                    return;
                }

                BigDecimal xPayRate = xpayEntry.getBigDecimal("payrate");
                Map<String, Object> srcPayEntry = srcBillPayEntryMap.get(sourceEntryId);
                if (srcPayEntry == null) {
                    addMessage(dataEntity, msg, ErrorLevel.Error);
                    return;
                }

                Object isprepay = srcPayEntry.get("isprepay");
                Object payrate = srcPayEntry.get("payrate");

                // The row fails if its source row was not a pre-payment row, or if both rates are
                // present and differ by value; compareTo ignores scale, so 30 and 30.00 are equal.
                if ((isprepay instanceof Boolean && !(Boolean) isprepay)
                        || (payrate instanceof BigDecimal && xPayRate != null && xPayRate.compareTo((BigDecimal) payrate) != 0)) {
                    addMessage(dataEntity, msg, ErrorLevel.Error);
                    return;
                }
            }
        }
    }

}
