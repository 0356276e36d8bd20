/*
 * Classifies a business type by the bizcategory of its bd_biztype record, loaded from cache on
 * every call. An unknown id gives a null category, so both checks return false.
 */
package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型的业务类别（bd_biztype.bizcategory）
 */
public class BizCategoryHelper {

    /** 赊购 */
    public static boolean isCredit(Long bizTypeId) {
        return "CREDIT".equals(getBizCategory(bizTypeId));
    }

    /** VMI */
    public static boolean isVMI(Long bizTypeId) {
        return "VMI".equals(getBizCategory(bizTypeId));
    }

    private static String getBizCategory(Long bizTypeId) {
        // Only the bizcategory field is loaded.
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", "bizcategory",
                new QFilter[] { new QFilter("id", "=", bizTypeId) });
        return bizType == null ? null : bizType.getString("bizcategory");
    }
}
