/*
 * Holds one line's computed amounts keyed by field name, and keeps the key set used to store them,
 * so getAmountAndTax reads the same name the calculator wrote.
 */
package kd.scmc.pm.business.pojo;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 金额计算结果：字段名（见 AmountPropertyKey）-> 金额
 */
public class AmountInfo extends HashMap<String, BigDecimal> {

    private final AmountPropertyKey key;

    public AmountInfo(AmountPropertyKey key) {
        this.key = key;
    }

    /** 价税合计 */
    public BigDecimal getAmountAndTax() {
        return get(key.amountAndTax);
    }
}
