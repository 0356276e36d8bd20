/*
 * Holds the stored code C that marks a bill as changed, read through getValue.
 */
package kd.scmc.pm.enums;

/**
 * 变更状态
 */
public enum ChangeStatusEnum {
    /** 已变更 */
    CHANGED("C");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
