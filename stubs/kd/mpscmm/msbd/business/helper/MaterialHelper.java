// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialHelper {

    /**
     * 物料分类的上级分类（bd_materialgroup.parent），由近及远.
     */
    public static Map<Long, List<Long>> queryMaterialGroupAncestors(Set<Long> groupIds) {
        Map<Long, Long> parentMap = new HashMap<>();
        Set<Long> toLoad = new HashSet<>(groupIds);
        while (!toLoad.isEmpty()) {
            Set<Long> parents = new HashSet<>();
            for (DynamicObject group : BusinessDataServiceHelper.load("bd_materialgroup", "id,parent",
                    new QFilter("id", "in", toLoad).toArray())) {
                DynamicObject parent = group.getDynamicObject("parent");
                Long parentId = parent == null ? null : (Long) parent.getPkValue();
                parentMap.put((Long) group.getPkValue(), parentId);
                if (parentId != null && parentId != 0L && !parentMap.containsKey(parentId)) {
                    parents.add(parentId);
                }
            }
            toLoad = parents;
        }
        Map<Long, List<Long>> ancestorMap = new HashMap<>();
        for (Long groupId : groupIds) {
            List<Long> ancestors = new ArrayList<>();
            Long parentId = parentMap.get(groupId);
            while (parentId != null && parentId != 0L && !ancestors.contains(parentId)) {
                ancestors.add(parentId);
                parentId = parentMap.get(parentId);
            }
            ancestorMap.put(groupId, ancestors);
        }
        return ancestorMap;
    }
}
