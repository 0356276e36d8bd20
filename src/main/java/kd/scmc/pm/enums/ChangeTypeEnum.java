/*
 * Maps the change line types add, update and cancel to their stored codes A, B and C.
 */
package kd.scmc.pm.enums;

/**
 * 变更类型
 */
public enum ChangeTypeEnum {
    /** 新增 */
    ADDNEW("A"),
    /** 修改 */
    UPDATE("B"),
    /** 取消 */
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
