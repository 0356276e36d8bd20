// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 金额计划上下文（msbd_amountplanctx：entity、dimfields 逗号分隔）.
 */
public class AmountPlanContextHelper {

    /** 单据金额计划的维度字段路径. */
    public static Set<String> getAllPossibleDimFieldPaths(String entity) {
        Set<String> paths = new LinkedHashSet<>();
        for (DynamicObject ctx : BusinessDataServiceHelper.load("msbd_amountplanctx", "id,entity,dimfields",
                new QFilter("entity", "=", entity).toArray())) {
            String dimFields = ctx.getString("dimfields");
            if (dimFields != null) {
                for (String path : dimFields.split(",")) {
                    if (!path.trim().isEmpty()) {
                        paths.add(path.trim());
                    }
                }
            }
        }
        return paths;
    }
}
