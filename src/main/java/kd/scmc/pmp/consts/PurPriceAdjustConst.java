package kd.scmc.pmp.consts;

/**
 * 采购调价单常量：标准字段，不作为扩展字段回写价目表
 */
public class PurPriceAdjustConst {

    /** 表头标准字段 */
    public static final String[] HEAD_FIELD = { "id", "billno", "billstatus", "org", "currency", "adjustdate",
            "remark", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate" };

    /** 调价明细标准字段 */
    public static final String[] PRICE_ENTRY_FIELD = { "id", "seq", "purpricelist", "srcpriceentryid", "adjustflag",
            "adjustbillid", "adjustbillno", "material", "unit", "baseunit", "priceeffectdate", "priceexpirydate",
            "pricefloor", "priceceiling", "price", "taxrateid", "taxrate", "priceandtax", "adjprice",
            "adjpriceandtax", "adjtaxrateid", "adjpricefloor", "adjpriceceiling", "adjpriceeffectdate",
            "adjpriceexpirydate" };
}
