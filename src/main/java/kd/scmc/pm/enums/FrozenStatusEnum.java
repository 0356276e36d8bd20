/*
 * Holds the not-frozen state's stored code A, which getValue returns.
 */
package kd.scmc.pm.enums;

/**
 * 冻结状态
 */
public enum FrozenStatusEnum {
    /** 未冻结 */
    UNFROZEN("A");

    private final String value;

    FrozenStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
