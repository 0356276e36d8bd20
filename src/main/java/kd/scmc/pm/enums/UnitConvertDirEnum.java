/*
 * Maps auxiliary unit conversion directions to stored codes: one-way is A and two-way is C.
 */
package kd.scmc.pm.enums;

/**
 * 辅助单位换算方向
 */
public enum UnitConvertDirEnum {
    /** 由计量单位数量计算辅助数量 */
    UINV_U2ND("A"),
    /** 双向换算 */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
