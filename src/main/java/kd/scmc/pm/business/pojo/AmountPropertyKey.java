/*
 * One shared holder of three field names. They name the AmountInfo entries and also the bill entry
 * fields those values are written to.
 */
package kd.scmc.pm.business.pojo;

/**
 * 金额计算结果的字段标识，AmountInfo 按这些字段名存放计算结果
 */
public class AmountPropertyKey {

    private static final AmountPropertyKey INSTANCE = new AmountPropertyKey();

    public final String amount = "amount";
    public final String taxAmount = "taxamount";
    public final String amountAndTax = "amountandtax";

    /**
     * The private constructor makes getInstance the only way to obtain the instance.
     */
    private AmountPropertyKey() {
    }

    public static AmountPropertyKey getInstance() {
        return INSTANCE;
    }
}
