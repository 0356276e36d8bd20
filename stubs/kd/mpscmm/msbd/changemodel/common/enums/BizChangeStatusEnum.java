// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.changemodel.common.enums;

/**
 * 单据变更状态.
 */
public enum BizChangeStatusEnum {
    CHANGED("C");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
