/*
 * Maps the unactivated state to its stored code A, which getValue returns.
 */
package kd.scmc.pm.enums;

/**
 * 生效状态
 */
public enum ActiveStatusEnum {
    /** 未生效 */
    UNACTIVE("A");

    private final String value;

    ActiveStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
