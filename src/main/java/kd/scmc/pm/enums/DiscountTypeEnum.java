/*
 * Maps discount modes to stored codes; AmountHelper matches discountType against these to choose a
 * percentage, per-unit or fixed discount.
 */
package kd.scmc.pm.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
    /** 折扣率(%) */
    DISRATE("A"),
    /** 单位折扣额 */
    UNITDIS("B"),
    /** 折扣额 */
    FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
