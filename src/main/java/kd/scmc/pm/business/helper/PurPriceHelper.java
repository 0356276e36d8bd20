/*
 * Reports whether the ispricemodel application parameter is on; an unset parameter counts as off.
 */
package kd.scmc.pm.business.helper;

/**
 * 采购价格
 */
public class PurPriceHelper {

    /**
     * 是否启用新价格模式（参数 ispricemodel）
     */
    public static boolean isNewMode() {
        return BillParameterHelper.getPurParam("ispricemodel");
    }
}
