// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    /**
     * 组织业务关系（bos_org_biz_relation：fromorg、toorg、fromviewtype、toviewtype）.
     * direction "fromorg"：orgId 为委托方，返回受托方；"toorg" 反之. 返回 "orgId" -> List&lt;Long&gt;.
     */
    public static Map<String, Object> getOrgRelation(Long orgId, String fromViewType, String toViewType, String direction) {
        boolean fromOrg = "fromorg".equals(direction);
        QFilter filter = new QFilter(fromOrg ? "fromorg.id" : "toorg.id", "=", orgId)
                .and(new QFilter("fromviewtype", "=", fromViewType))
                .and(new QFilter("toviewtype", "=", toViewType));
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject relation : BusinessDataServiceHelper.load("bos_org_biz_relation", "id,fromorg,toorg",
                filter.toArray())) {
            orgIds.add((Long) relation.getDynamicObject(fromOrg ? "toorg" : "fromorg").getPkValue());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("orgId", orgIds);
        return result;
    }

    /** 组织所属公司（bos_org.company）："id" -> 公司 id；无则返回 null. */
    public static Map<String, Object> getCompanyByOrgAndCorporation(Long orgId, boolean includeSelf, boolean corporation) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id,company",
                new QFilter("id", "=", orgId).toArray());
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("id", company.getPkValue());
        return result;
    }
}
