/*
 * Holds the indirect exchange code B. isIndirectRate is true only for that exact string, so null
 * or any other type means direct.
 */
package kd.scmc.pm.enums;

/**
 * 汇率换算方式
 */
public enum ExchangeTypeEnum {
    /** 间接汇率 */
    INDIRECT("B");

    private final String value;

    ExchangeTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 是否间接汇率（本位币金额 = 原币金额 / 汇率）
     */
    public static boolean isIndirectRate(String exchangeType) {
        return INDIRECT.value.equals(exchangeType);
    }
}
