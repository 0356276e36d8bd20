/*
 * Holds the audited bill status code C, which getValue returns.
 */
package kd.scmc.pm.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
