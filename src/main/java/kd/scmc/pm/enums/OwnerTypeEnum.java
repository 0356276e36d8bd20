/*
 * Holds the owner type value for business organizations, which is the entity name bos_org.
 */
package kd.scmc.pm.enums;

/**
 * 货主类型
 */
public enum OwnerTypeEnum {
    /** 业务组织 */
    OWNERTYPE_ORG("bos_org");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
