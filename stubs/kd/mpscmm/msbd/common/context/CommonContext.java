// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.common.context;

import java.util.Map;

/**
 * 金额计划上下文：单据标识和字段映射（entryentity、rate、amount、totalamount、currency）.
 */
public class CommonContext {

    private final String entityKey;
    private final Map<String, String> fieldMapping;

    public CommonContext(String entityKey, Map<String, String> fieldMapping) {
        this.entityKey = entityKey;
        this.fieldMapping = fieldMapping;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Map<String, String> getFieldMapping() {
        return fieldMapping;
    }
}
