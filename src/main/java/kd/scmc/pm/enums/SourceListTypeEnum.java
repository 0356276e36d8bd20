/*
 * Maps the source list types, by material and by material group, to stored codes A and B.
 */
package kd.scmc.pm.enums;

/**
 * 货源清单类型
 */
public enum SourceListTypeEnum {
    /** 物料 */
    MATERIAL("A"),
    /** 物料分组 */
    MATERIALGROUP("B");

    private final String value;

    SourceListTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
