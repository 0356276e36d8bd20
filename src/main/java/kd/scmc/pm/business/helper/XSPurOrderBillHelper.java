/*
 * Reports whether the isvalidatereceiveupqty application parameter is on; an unset parameter
 * counts as off.
 */
package kd.scmc.pm.business.helper;

/**
 * 采购订单变更（二次定版）
 */
public class XSPurOrderBillHelper {

    /**
     * 是否校验收货上限数量（参数 isvalidatereceiveupqty）
     */
    public static boolean isValidateReceiveUpQtyValidator() {
        return BillParameterHelper.getPurParam("isvalidatereceiveupqty");
    }
}
