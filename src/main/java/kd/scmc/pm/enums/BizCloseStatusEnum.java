/*
 * Holds the closed state's stored code B, which getValue returns.
 */
package kd.scmc.pm.enums;

/**
 * 关闭状态
 */
public enum BizCloseStatusEnum {
    /** 已关闭 */
    CLOSE("B");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
