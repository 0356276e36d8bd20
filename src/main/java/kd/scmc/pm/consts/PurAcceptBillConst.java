/*
 * Lists the field names whose signs are flipped for red-letter receipts, grouped by entry, header
 * and allocation entry.
 */
package kd.scmc.pm.consts;

/**
 * 采购收货单常量：红字负单需取反的数量、金额字段
 */
public class PurAcceptBillConst {

    /** 物料明细（billentry）的数量、金额字段 */
    public static String[] getEntryRedColumns() {
        // Each call builds a new array, so a caller may change the result without affecting other
        // callers.
        return new String[] { "qty", "baseqty", "auxqty", "amount", "taxamount", "amountandtax", "discountamount",
                "curamount", "curtaxamount", "curamountandtax" };
    }

    /** 表头合计字段 */
    public static String[] getBillRedColumns() {
        return new String[] { "totalamount", "totaltaxamount", "totalallamount" };
    }

    /** 拆分明细（allocationentry）的数量、金额字段 */
    public static String[] getAllRedColumns() {
        return new String[] { "allocqty", "allocbaseqty", "allocamount", "allocamountandtax" };
    }
}
