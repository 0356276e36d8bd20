/*
 * Holds the row-closed state's stored code B, which getValue returns for comparison with row
 * fields.
 */
package kd.scmc.pm.enums;

/**
 * 行关闭状态
 */
public enum RowCloseStatusEnum {
    /** 已关闭 */
    ROWCLOSE("B");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
