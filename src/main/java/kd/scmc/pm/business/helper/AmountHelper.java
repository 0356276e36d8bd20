/*
 * Computes one line's original-currency amount, tax and tax-inclusive amount from quantity, price,
 * tax rate and discount, and converts amounts to local currency. Null numeric inputs count as zero
 * through nvl.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * 金额计算
 */
public class AmountHelper {

    /**
     * 按金额公式计算一行的金额：含税时由含税单价算起，否则由单价算起；折扣按折扣方式（折扣率%、单位折扣、折扣额）扣减；
     * 税额 = 价税合计 - 金额。精度为空时按 10 位。
     *
     * @param exchangeRate 汇率（只算原币金额，不用）
     * @param curPricePrecision 本位币单价精度（不用）
     * @param curAmtPrecision 本位币金额精度（不用）
     * @param amtPrecision 原币金额精度
     * @param isIndirectRate 是否间接汇率（不用）
     */
    public static AmountInfo getAmount(Boolean isTax, BigDecimal qty, BigDecimal price, BigDecimal priceAndTax,
            BigDecimal taxRate, String discountType, BigDecimal discountRate, BigDecimal exchangeRate,
            Integer curPricePrecision, Integer curAmtPrecision, Integer amtPrecision, boolean isIndirectRate,
            AmountPropertyKey key) {
        int amtScale = amtPrecision == null ? 10 : amtPrecision;
        boolean tax = Boolean.TRUE.equals(isTax);
        qty = nvl(qty);
        // The tax rate is given in percent, so 13 becomes 0.13.
        BigDecimal rate = nvl(taxRate).movePointLeft(2);
        // The gross starts from priceAndTax when tax-inclusive and from price otherwise.
        BigDecimal gross = qty.multiply(nvl(tax ? priceAndTax : price));
        // 折扣额
        BigDecimal discount = BigDecimal.ZERO;
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            discount = gross.multiply(nvl(discountRate).movePointLeft(2));
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            discount = qty.multiply(nvl(discountRate));
        } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            discount = nvl(discountRate);
        }
        // The discount is rounded to the amount scale before it is subtracted.
        discount = discount.setScale(amtScale, RoundingMode.HALF_UP);
        BigDecimal amount;
        BigDecimal amountAndTax;
        if (tax) {
            // Example: qty 2, priceAndTax 56.5, rate 13, no discount gives 113.00, then amount
            // 113.00 / 1.13 = 100.00 and tax is the difference, 13.00.
            amountAndTax = gross.subtract(discount).setScale(amtScale, RoundingMode.HALF_UP);
            amount = amountAndTax.divide(BigDecimal.ONE.add(rate), amtScale, RoundingMode.HALF_UP);
        } else {
            amount = gross.subtract(discount).setScale(amtScale, RoundingMode.HALF_UP);
            // Without tax, the tax part is rounded on its own and then added, so the tax always
            // equals amount × rate rounded to the amount scale.
            amountAndTax = amount.add(amount.multiply(rate).setScale(amtScale, RoundingMode.HALF_UP));
        }
        AmountInfo info = new AmountInfo(key);
        info.put(key.amount, amount);
        info.put(key.taxAmount, amountAndTax.subtract(amount));
        info.put(key.amountAndTax, amountAndTax);
        return info;
    }

    /**
     * 原币金额换算为本位币金额：直接汇率乘、间接汇率除，汇率为空或 0 时按 1
     */
    public static BigDecimal toLocal(BigDecimal amount, BigDecimal exchangeRate, boolean isIndirectRate, int scale) {
        if (exchangeRate == null || exchangeRate.signum() == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        // Example: 100 at rate 7 gives 700 for a direct rate, or 100 / 7 = 14.29 at scale 2 for an
        // indirect one.
        return isIndirectRate ? amount.divide(exchangeRate, scale, RoundingMode.HALF_UP)
                : amount.multiply(exchangeRate).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
