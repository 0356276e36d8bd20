// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.common.context;

import java.util.Map;

/**
 * 金额计划上下文：字段映射（entryentity、rate、amount、totalamount、currency、israte）.
 */
public class CommonContext {

    private final Map<String, String> fieldMapping;

    public CommonContext(Map<String, String> fieldMapping) {
        this.fieldMapping = fieldMapping;
    }

    public Map<String, String> getFieldMapping() {
        return fieldMapping;
    }
}
