/*
 * Brings a bill's amounts into line with its tax records. processTaxAmounts first writes each
 * entry's summed record tax. calculateAmounts then rebuilds the entry amounts, the local-currency
 * amounts and the header totals from that tax. buildFillBack finally copies the six entry fields
 * into a fill-back object. The calls rely on this order, because each one reads what the previous
 * one wrote onto the same bill.
 */
package kd.scmc.pm.business.handler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.enums.ExchangeTypeEnum;

/**
 * 税额同步：按税务记录的税额重算单据金额
 */
public class PmAmountReCalculator {

    /** 回写到分录的字段 */
    private static final String[] FILL_BACK_FIELDS = { "taxamount", "amount", "amountandtax", "curamount",
            "curtaxamount", "curamountandtax" };

    /**
     * 分录税额 = 该分录税务记录的税额之和（没有记录的分录不变）
     *
     * @return 有分录的税务记录不止一个税率时为 true
     */
    public static boolean processTaxAmounts(DynamicObject bill, String entryKey,
            Map<Long, List<DynamicObject>> recordsByEntryId) {
        boolean isMultiTax = false;
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            List<DynamicObject> records = recordsByEntryId.get(entry.getLong("id"));
            // An entry with no records keeps its existing taxamount and has no effect on the
            // multi-rate flag.
            if (records == null || records.isEmpty()) {
                continue;
            }
            BigDecimal taxAmount = BigDecimal.ZERO;
            Set<BigDecimal> taxRates = new HashSet<>();
            for (DynamicObject record : records) {
                taxAmount = taxAmount.add(record.getBigDecimal("taxamount"));
                // stripTrailingZeros makes 13 and 13.00 the same rate in the set, because
                // BigDecimal equals also compares scale.
                taxRates.add(record.getBigDecimal("taxrate").stripTrailingZeros());
            }
            entry.set("taxamount", taxAmount);
            // The flag becomes true only when one entry has two or more distinct rates; entries
            // that each use a different single rate do not set it.
            isMultiTax = isMultiTax || taxRates.size() > 1;
        }
        return isMultiTax;
    }

    /**
     * 按新税额重算分录金额：含税时价税合计不变、金额 = 价税合计 - 税额，否则金额不变、价税合计 = 金额 + 税额；
     * 本位币金额按汇率换算（本位币 currency 的金额精度）；表头金额、税额、价税合计汇总
     */
    public static void calculateAmounts(DynamicObject bill) {
        boolean isTax = bill.getBoolean("istax");
        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        DynamicObject currency = bill.getDynamicObject("currency");
        // Without a currency, local amounts are rounded to 10 places.
        int curAmtScale = currency == null ? 10 : currency.getInt("amtprecision");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal taxAmount = entry.getBigDecimal("taxamount");
            BigDecimal amount;
            BigDecimal amountAndTax;
            // Example: tax-inclusive, amountandtax 113 with new tax 13 gives amount 100;
            // otherwise, amount 100 with tax 13 gives amountandtax 113.
            if (isTax) {
                amountAndTax = entry.getBigDecimal("amountandtax");
                amount = amountAndTax.subtract(taxAmount);
            } else {
                amount = entry.getBigDecimal("amount");
                amountAndTax = amount.add(taxAmount);
            }
            BigDecimal curAmount = AmountHelper.toLocal(amount, exchangeRate, isIndirectRate, curAmtScale);
            BigDecimal curAmountAndTax = AmountHelper.toLocal(amountAndTax, exchangeRate, isIndirectRate, curAmtScale);
            entry.set("amount", amount);
            entry.set("amountandtax", amountAndTax);
            entry.set("curamount", curAmount);
            // Local tax is taken as the difference of the two converted amounts, not converted on
            // its own, so curamount plus curtaxamount always equals curamountandtax after
            // rounding.
            entry.set("curtaxamount", curAmountAndTax.subtract(curAmount));
            entry.set("curamountandtax", curAmountAndTax);
            totalAmount = totalAmount.add(amount);
            // Header totals add up original-currency values, not local ones.
            totalTaxAmount = totalTaxAmount.add(taxAmount);
            totalAllAmount = totalAllAmount.add(amountAndTax);
        }
        bill.set("totalamount", totalAmount);
        bill.set("totaltaxamount", totalTaxAmount);
        bill.set("totalallamount", totalAllAmount);
    }

    /**
     * 分录税额及重算后金额的回写对象
     */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            for (String field : FILL_BACK_FIELDS) {
                // Values are keyed by entry id, and each entry contributes every field in
                // FILL_BACK_FIELDS.
                fillBack.putEntryValue(entry.getLong("id"), field, entry.get(field));
            }
        }
        return fillBack;
    }
}
