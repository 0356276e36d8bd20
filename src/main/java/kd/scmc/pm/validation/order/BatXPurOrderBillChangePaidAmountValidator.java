/*
 * Rejects purchase order change lines whose recalculated price-and-tax total would fall below the
 * amount already paid on the source order line. Validation runs in two passes. First, it gathers
 * the source line ids from every change line and loads those lines' pricing and paid amounts in a
 * single query. Second, it recomputes each change line's total from its after-change quantity with
 * AmountHelper and compares the result. Orders that allow overpayment, and lines with nothing
 * paid, are excluded before the comparison.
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.ExchangeTypeEnum;

/**
 * 校验采购订单变更单：变更后物料明细行的价税合计不能小于已付金额
 */
public class BatXPurOrderBillChangePaidAmountValidator extends AbstractValidator {

    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Header fields come back repeated on every source line row; the alias after each path is the
     * key the rows are read by, so renaming one means changing the matching getter.
     */
    private static final String SELECT_FIELDS = "isallowoverpay," 
                                        + "exchangerate," 
                                        +"exchangetype," 
                                        + "istax," 
                                        + "settlecurrency.priceprecision settlePricePrecision,"
                                        + "settlecurrency.amtprecision settleAmtPrecision," 
                                        + "currency.amtprecision currencyAmtPrecision,"

                                        + "billentry.id entryid," 
                                        + "billentry.price price," 
                                        + "billentry.priceandtax priceandtax,"
                                        + "billentry.taxrate taxrate," 
                                        + "billentry.discounttype discounttype,"
                                        + "billentry.discountrate discountrate," 
                                        + "billentry.payamt payamt";

    public void validate() {

        // Ids are collected over all bills first, so the source data is fetched with one query
        // rather than one per bill.
        Set<Long> srcEntryIds = new HashSet<>();

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                continue;
            }
            for (DynamicObject entry : entrys) {
                Long xsBillEntryId = entry.getLong("xsbillentryid");
                // An id of 0 marks a change line with no source order line; such lines are ignored
                // in both passes.
                if (xsBillEntryId != 0) {
                    srcEntryIds.add(xsBillEntryId);
                }
            }
        }

        if (srcEntryIds.isEmpty()) {
            return;
        }

        Map<Long, Map<String, Object>> srcEntryDataMap = new HashMap<>(srcEntryIds.size());
        Set<Long> allowOverpayEntryIds = new HashSet<>();

        QFilter qFilter = new QFilter("billentry.id", "in", srcEntryIds);
        // The try-with-resources closes the DataSet once all rows are read; each row stands for
        // one source order line.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
            SELECT_FIELDS, qFilter.toArray(), null)) {

            for (Row row : ds) {
                Long entryId = row.getLong("entryid");

                // isallowoverpay is a header field, so every line of such an order lands in the
                // skip set.
                boolean isAllowOverpay = row.getBoolean("isallowoverpay");

                if (isAllowOverpay) {
                    allowOverpayEntryIds.add(entryId);
                    continue;
                }

                BigDecimal payAmt = row.getBigDecimal("payamt");
                // Lines with nothing paid cannot fail the check, so they stay out of the map;
                // compareTo ignores scale, so 0 and 0.00 are both treated as zero.
                if (payAmt == null || payAmt.compareTo(ZERO) == 0) {
                    continue;
                }

                Map<String, Object> data = new HashMap<>(12);
                data.put("payamt", payAmt);
                data.put("exchangerate", row.getBigDecimal("exchangerate"));
                data.put("exchangetype", row.getString("exchangetype"));
                data.put("istax", row.getBoolean("istax"));
                data.put("settlePricePrecision", row.getInteger("settlePricePrecision"));
                data.put("settleAmtPrecision", row.getInteger("settleAmtPrecision"));
                data.put("currencyAmtPrecision", row.getInteger("currencyAmtPrecision"));
                data.put("price", row.getBigDecimal("price"));
                data.put("priceandtax", row.getBigDecimal("priceandtax"));
                data.put("taxrate", row.getBigDecimal("taxrate"));
                data.put("discounttype", row.getString("discounttype"));
                data.put("discountrate", row.getBigDecimal("discountrate"));

                srcEntryDataMap.put(entryId, data);
            }
        }

        // Nothing is left to compare when every source line allowed overpayment or had no paid
        // amount.
        if (srcEntryDataMap.isEmpty()) {
            return;
        }

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");

            if (entrys == null || entrys.isEmpty()) {
                continue;
            }

            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);

                Long xsBillEntryId = entry.getLong("xsbillentryid");

                if (xsBillEntryId == 0 || allowOverpayEntryIds.contains(xsBillEntryId)) {
                    continue;
                }

                // A missing entry means the source line had nothing paid or was not returned by
                // the query.
                Map<String, Object> srcData = srcEntryDataMap.get(xsBillEntryId);
                if (srcData == null) {
                    continue;
                }

                BigDecimal payAmt = (BigDecimal)srcData.get("payamt");

                // Only the quantity comes from the change line; price, tax, discount, rate and
                // precisions stay those of the source line, so the total reflects the new quantity
                // at the original terms.
                BigDecimal afterQty = entry.getBigDecimal("afterqty");

                // Whether the rate is indirect is derived from the source's exchange type and
                // passed into the amount calculation.
                boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate((String)srcData.get("exchangetype"));

                AmountInfo amountInfo = AmountHelper.getAmount((Boolean)srcData.get("istax"), afterQty,
                    (BigDecimal)srcData.get("price"), (BigDecimal)srcData.get("priceandtax"),
                    (BigDecimal)srcData.get("taxrate"), (String)srcData.get("discounttype"),
                    (BigDecimal)srcData.get("discountrate"), (BigDecimal)srcData.get("exchangerate"),
                    (Integer)srcData.get("settlePricePrecision"), (Integer)srcData.get("settleAmtPrecision"),
                    (Integer)srcData.get("currencyAmtPrecision"), isIndirectRate, AmountPropertyKey.getInstance());

                BigDecimal afterAmountAndTax = amountInfo.getAmountAndTax();
                // A null total skips the check; otherwise equality passes: with 1000 paid, a new
                // total of 1000 is accepted and 800 is reported.
                if (afterAmountAndTax != null && afterAmountAndTax.compareTo(payAmt) < 0) {
                    // Row numbers are 1-based positions in the change bill's entryentity, not
                    // positions on the source order.
                    String msg = String.format(
                        ResManager.loadKDString("变更明细第%d行，变更后的物料明细行的价税合计不能小于已付金额。", "BatXPurOrderBillChangePaidAmountValidator_0",
                            "scmc-pm-opplugin", new Object[0]),
                        (i + 1));
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }
            }
        }
    }
}
