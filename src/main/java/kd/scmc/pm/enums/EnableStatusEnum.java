/*
 * Holds the enabled state's stored code, the string 1, which getValue returns.
 */
package kd.scmc.pm.enums;

/**
 * 使用状态
 */
public enum EnableStatusEnum {
    /** 可用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
