/*
 * Checks each entryentity row linked to a purchase order entry through xsbillentryid, and rejects
 * the bill when the row's receive upper-limit base quantity would fall below what the linked
 * collaborative order has shipped minus refunds still to be replenished. validate first collects
 * every linked id. It then runs two batch queries: one on pur_order for the net shipped quantity,
 * and one on pm_purorderbill for each entry's quantity-control settings. Finally it compares each
 * row against both maps. Both maps are keyed by the entry id as text, so a row missing from either
 * map is not checked. Nothing runs unless the helper switch and the remote isCQConfig service both
 * return true.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.XSPurOrderBillHelper;

/**
 * 校验采购订单明细的收货上限基本数量必须大于等于协同订单的关联发货基本数量-退货需补基本数量
 */
public class BatXPurOrderBillReceiveQtyUpValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BatXPurOrderBillReceiveQtyUpValidator.class);

    /**
     * Field paths read from the collaborative order in fetchCollaEntryMap; POENTRYID is both the
     * filter field and the key read back from each returned row.
     */
    private static final String PUR_ORDER = "pur_order";
    private static final String POENTRYID = "materialentry.poentryid";
    private static final String RELATEOUTSTOCKBASEQTY = "materialentry.relateoutstockbaseqty";
    private static final String SUMREFUNDBASEQTY = "materialentry.sumrefundbaseqty";

    /**
     * Aliases shared by getSelectors and fetchOrderEntryMap; BASEUNITPRECISION and ROUNDINGMODE
     * are also keys in the per-entry settings map, so calculateReceiveBaseQtyUp depends on them
     * matching.
     */
    private static final String BILLENTRYID = "billentry.id";
    private static final String ID = "id";
    private static final String BASEUNITPRECISION = "baseunit_precision";
    private static final String PRECISIONACCOUNT = "baseunit_precisionaccount";
    private static final String ROUNDINGMODE = "roundingMode";

    public void validate() {
        // The helper switch is tested before the remote isCQConfig call, so a disabled check makes
        // no service call at all.
        if (!XSPurOrderBillHelper.isValidateReceiveUpQtyValidator()) {
            return;
        }
        // 非协同配置时不做校验
        boolean isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig", new Object[0]);
        if (!isCQConfig) {
            return;
        }
        // Ids are kept twice: as Long for the billentry.id filter, and as String for the poentryid
        // filter and for lookups in both result maps, which are keyed by text.
        Set<Long> orderEntryIds = new HashSet<>();
        Set<String> orderEntryIdsStr = new HashSet<>();
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys != null) {
                for (DynamicObject entry : entrys) {
                    orderEntryIds.add(entry.getLong("xsbillentryid"));
                    orderEntryIdsStr.add(entry.getString("xsbillentryid"));
                }
            }
        }
        // With no linked rows there is nothing to compare, so neither query is run.
        if (orderEntryIds.isEmpty()) {
            return;
        }
        // 获取关联协同订单的关联发货基本数量-退货需补基本数量
        Map<String, BigDecimal> collaEntryMap = fetchCollaEntryMap(orderEntryIdsStr);
        // Without any collaborative quantity there is no lower bound to enforce, so the settings
        // query is skipped too.
        if (collaEntryMap.isEmpty()) {
            return;
        }
        // 查询采购订单明细的收货上限的配置，含控货参数，收货上限比例，基本单位的精度与舍入规则
        Map<String, Map<String, Object>> orderEntryMap = fetchOrderEntryMap(orderEntryIds);
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection xEntrys = bill.getDynamicObjectCollection("entryentity");
            if (xEntrys != null) {
                for (int i = 0; i < xEntrys.size(); i++) {
                    DynamicObject xEntry = xEntrys.get(i);
                    String orderEntryId = xEntry.getString("xsbillentryid");
                    // When afterbaseqty is null and the entry is not quantity-controlled, the
                    // computed limit is null and the null check below skips the row.
                    BigDecimal baseQty = xEntry.getBigDecimal("afterbaseqty");
                    Map<String, Object> orderEntry = orderEntryMap.get(orderEntryId);
                    // Rows whose order entry was not returned by the settings query are not
                    // checked.
                    if (orderEntry != null) {
                        BigDecimal receiveBaseQtyUp = calculateReceiveBaseQtyUp(baseQty, orderEntry);
                        BigDecimal relateOutStockBaseQty = collaEntryMap.get(orderEntryId);
                        // 收货上限基本数量须大于等于关联发货基本数量-退货需补基本数量
                        if (receiveBaseQtyUp != null && relateOutStockBaseQty != null && (receiveBaseQtyUp.compareTo(relateOutStockBaseQty) < 0)) {
                            // Reaching here means the limit is strictly below the net shipped
                            // quantity; e.g. a limit of 95 against 100 shipped minus 3 refunded
                            // (97) fails, while 97 or more passes.
                            String orderNumber = xEntry.getString("xsbillno");
                            int orderEntrySeq = xEntry.getInt("xsbillentryseq");
                            String errMsg = ResManager.loadKDString("%1$s第%2$s行物料明细，“收货上限基本数量”必须大于等于协同订单的“关联发货基本数量-退货需补基本数量”。", "PM-W-412375", "scmc-pm-opplugin", orderNumber, orderEntrySeq);
                            // One error per failing row is attached to its bill, and the loop
                            // continues so every failing row is reported.
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                    }
                }
            }
        }
    }

    /**
     * 采购订单明细的收货上限的配置，含控货参数，收货上限比例，基本单位的精度与舍入规则
     *
     * @param orderEntryIds 采购订单明细ID集合
     * @return Map<key, value>:key 订单明细id，value 明细配置对象item
     *
     *                     - item.get("iscontrolqty")：是否控货
     *                     <p>
     *                     - item.get("receiverateup")：收货上限比例
     *                     <p>
     *                     - item.get("baseunit_precision")：基本单位精度
     *                     <p>
     *                     - item.get("roundingMode")：基本单位舍入规则
     */
    private Map<String, Map<String, Object>> fetchOrderEntryMap(Set<Long> orderEntryIds) {
        Map<String, Map<String, Object>> orderEntryMap = new HashMap<>();
        QFilter qFilter = new QFilter(BILLENTRYID, "in", orderEntryIds);
        // Each returned row becomes one settings map. iscontrolqty is always present; the rate,
        // precision and rounding mode are present only when control is on, which is exactly when
        // calculateReceiveBaseQtyUp reads them.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", getSelectors(), qFilter.toArray(), null)) {
            for (Row row : ds) {
                String entryId = row.getString(ID);
                boolean isControlQty = row.getBoolean("iscontrolqty");

                Map<String, Object> entry = new HashMap<>(3);
                entry.put("iscontrolqty", isControlQty);
                if (isControlQty) {
                    BigDecimal receiveRateUp = row.getBigDecimal("receiverateup");
                    int baseUnitPrecision = (Integer) row.get(BASEUNITPRECISION);
                    // The base unit's precision-account string is turned into a RoundingMode by
                    // the helper, so the later setScale follows the unit's own rounding rule.
                    RoundingMode roundingMode = BillQtyAndUnitHelper.getUnitRoundingMode((String) row.get(PRECISIONACCOUNT));

                    entry.put("receiverateup", receiveRateUp);
                    entry.put(BASEUNITPRECISION, baseUnitPrecision);
                    entry.put(ROUNDINGMODE, roundingMode);
                }
                orderEntryMap.put(entryId, entry);
            }
        }
        return orderEntryMap;
    }

    /**
     * 根据采购订单明细ID获取关联协同订单的关联发货基本数量-退货需补基本数量
     *
     * @param orderEntryIds 采购订单明细ID集合
     * @return Map<key,value> key-采购订单明细ID，value-关联协同订单的关联发货基本数量-退货需补基本数量
     */
    private Map<String, BigDecimal> fetchCollaEntryMap(Set<String> orderEntryIds) {
        QFilter qFilter = new QFilter(POENTRYID, "in", orderEntryIds);
        Map<String, BigDecimal> collaEntryMap = new HashMap<>();
        // The selector string is written as literals but must name the same paths as the constants
        // used to read each row below.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), PUR_ORDER, "materialentry.poentryid,materialentry.relateoutstockbaseqty, materialentry.sumrefundbaseqty", qFilter.toArray(), null)) {
            for (Row row : ds) {
                String entryId = row.getString(POENTRYID);
                BigDecimal relateOutStockBaseQty = row.getBigDecimal(RELATEOUTSTOCKBASEQTY);
                // Missing quantities count as zero: 10 shipped with no refund gives 10, and 10
                // shipped with 3 refunded gives 7.
                relateOutStockBaseQty = relateOutStockBaseQty == null ? BigDecimal.ZERO : relateOutStockBaseQty;
                BigDecimal sumRefundBaseQty = row.getBigDecimal(SUMREFUNDBASEQTY);
                sumRefundBaseQty = sumRefundBaseQty == null ? BigDecimal.ZERO : sumRefundBaseQty;
                // If several collaborative rows share one poentryid, the last row read replaces
                // the earlier ones rather than being added to them.
                collaEntryMap.put(entryId, relateOutStockBaseQty.subtract(sumRefundBaseQty));
            }
        }
        return collaEntryMap;
    }

    /**
     * 计算采购订单明细的收货上限基本数量：控货时按收货上限比例上浮基本数量并按基本单位精度舍入，否则为基本数量
     *
     * @param baseQty    基本数量
     * @param orderEntry 采购订单明细的收货上限的配置
     * @return 收货上限基本数量
     */
    private BigDecimal calculateReceiveBaseQtyUp(BigDecimal baseQty, Map<String, Object> orderEntry) {
        // 是否控货
        boolean isControlQty = (Boolean) orderEntry.get("iscontrolqty");
        if (isControlQty) {
            BigDecimal receiveRateUp = (BigDecimal) orderEntry.get("receiverateup");
            int baseUnitPrecision = (Integer) orderEntry.get(BASEUNITPRECISION);
            RoundingMode roundingMode = (RoundingMode) orderEntry.get(ROUNDINGMODE);

            // The percentage rate goes through div100 before being applied as a growth rate to
            // baseQty. The result is then set to the base unit's precision using that unit's
            // rounding mode.
            return BigDecimalUtil.getByGrowRate(baseQty, BigDecimalUtil.div100(receiveRateUp)).setScale(baseUnitPrecision, roundingMode);
        } else {
            // Without quantity control the limit is the base quantity itself, and no rounding is
            // applied.
            return baseQty;
        }
    }

    /**
     * Subclasses may override this list, but fetchOrderEntryMap reads the aliases id,
     * iscontrolqty, receiverateup, baseunit_precision and baseunit_precisionaccount, so these must
     * stay present.
     */
    protected String getSelectors() {
        return "billentry.id as id,billentry.iscontrolqty as iscontrolqty,billentry.receiverateup as receiverateup,"
                + "billentry.receivebaseqtyup as receivebaseqtyup,billentry.baseunit.precision as baseunit_precision,billentry.baseunit.precisionaccount as baseunit_precisionaccount";
    }
}
