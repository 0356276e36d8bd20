package kd.scmc.pm.enums;

/**
 * 变更状态
 */
public enum ChangeStatusEnum {
    /** 变更中 */
    CHANGING("B"),
    /** 已变更 */
    CHANGED("C"),
    /** 修订中 */
    REVISING("D");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
