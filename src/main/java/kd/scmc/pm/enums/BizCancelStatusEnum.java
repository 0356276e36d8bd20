/*
 * Maps the not-voided and voided states to the stored codes A and B for comparison with bill
 * fields.
 */
package kd.scmc.pm.enums;

/**
 * 作废状态
 */
public enum BizCancelStatusEnum {
    /** 未作废 */
    UNCANCEL("A"),
    /** 已作废 */
    CANCEL("B");

    private final String value;

    BizCancelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
