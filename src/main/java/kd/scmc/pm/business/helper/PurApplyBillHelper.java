/*
 * Recomputes amount, taxamount and amountandtax on each billentry of a purchase request through
 * AmountHelper.getAmount, and writes the sum of amountandtax to the header.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.business.pojo.AmountPropertyKey;

/**
 * 采购申请单
 */
public class PurApplyBillHelper {

    /**
     * 数量变化后重算物料明细的金额、税额、价税合计（按币别金额精度）和表头价税合计
     */
    public static void calcAllAmount(DynamicObject bill) {
        DynamicObject currency = bill.getDynamicObject("currency");
        // Without a currency, the null precision makes getAmount round to 10 places.
        Integer amtPrecision = currency == null ? null : currency.getInt("amtprecision");
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // No discount type is passed, so the discount is always zero, and istax is read from
            // the header for every entry.
            AmountInfo info = AmountHelper.getAmount(bill.getBoolean("istax"), entry.getBigDecimal("qty"),
                    entry.getBigDecimal("price"), entry.getBigDecimal("priceandtax"), entry.getBigDecimal("taxrate"),
                    null, null, null, null, null, amtPrecision, false, key);
            entry.set(key.amount, info.get(key.amount));
            entry.set(key.taxAmount, info.get(key.taxAmount));
            entry.set(key.amountAndTax, info.getAmountAndTax());
            totalAllAmount = totalAllAmount.add(info.getAmountAndTax());
        }
        // Only totalallamount is updated on the header; other header totals are left as they were.
        bill.set("totalallamount", totalAllAmount);
    }
}
