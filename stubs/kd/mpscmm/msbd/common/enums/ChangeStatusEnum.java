// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.common.enums;

/**
 * 变更状态.
 */
public enum ChangeStatusEnum {
    CHANGING("B"),
    REVISING("D");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
