// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.changemodel.common.enums;

/**
 * 批量变更行状态.
 */
public enum BatChangeStatusEnum {
    NORMAL("A"),
    VALID("B");

    private final String value;

    BatChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
