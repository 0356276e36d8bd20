// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.common.enums;

/**
 * 付款方式.
 */
public enum PayModeEnum {
    CREDIT("A");

    private final String value;

    PayModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
