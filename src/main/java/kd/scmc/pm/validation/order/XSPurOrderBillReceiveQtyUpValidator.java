/*
 * Checks that, for suppliers flagged as collaborative, each source entry's total receipt
 * upper-limit base quantity is not less than the linked downstream purchase order's
 * related-dispatch base quantity minus its return-replenish base quantity. validate runs only when
 * the helper switch and the remote isCQConfig service both return true. It collects the source
 * order ids of collaborative-supplier bills and asks fetchCollaEntryMap for the allowed minimum
 * per entry. It then compares per-source-entry sums against that map and adds an error for each
 * failing row.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.pm.business.helper.XSPurOrderBillHelper;

/**
 * 校验协同供应商的收货上限基本数量不小于下游采购订单的“关联发货基本数量-退货需补基本数量”。
 */
public class XSPurOrderBillReceiveQtyUpValidator extends AbstractValidator {
    /**
     * Entity name of the downstream order whose entries supply the minimum quantities; it is also
     * used to find its main table id.
     */
    private static final String PUR_ORDER = "pur_order";
    private static final String POENTRYID = "materialentry.poentryid";
    private static final String RELATEOUTSTOCKBASEQTY = "materialentry.relateoutstockbaseqty";
    private static final String SUMREFUNDBASEQTY = "materialentry.sumrefundbaseqty";

    /**
     * Adds the fields that validate reads, so they are loaded on the data entities before
     * validation.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("supplier");
        preparePropertys.add("sourcebillid");
        preparePropertys.add("entrysrcid");
        preparePropertys.add("receivebaseqtyup");
        return preparePropertys;
    }

    @Override
    public void validate() {
        if (!XSPurOrderBillHelper.isValidateReceiveUpQtyValidator()) {
            return;
        }
        // Calls the pur service through the dispatch helper and casts its result to boolean; when
        // it returns false, the whole check is skipped.
        boolean isCQConfig = (boolean) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig");
        if (!isCQConfig){
            return;
        }
        Set<Long> xBillId = new HashSet<>(16);
        Set<Long> orderIds = new HashSet<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject supplier = bill.getDynamicObject("supplier");
            // Only bills whose supplier has issuppcolla set are checked, and only their source
            // order ids are used for the link lookup.
            if (supplier.getBoolean("issuppcolla")) {
                xBillId.add((Long) bill.getPkValue());
                orderIds.add(bill.getLong("sourcebillid"));
            }
        }

        if (xBillId.isEmpty()) {
            return;
        }

        Map<String, BigDecimal> collaEntryMap = fetchCollaEntryMap(orderIds);

        if (collaEntryMap.isEmpty()) {
            return;
        }

        // Data entities are walked again because errors must be attached to each bill's own
        // ExtendedDataEntity.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            Long id = (Long) bill.getPkValue();

            if (xBillId.contains(id)) {
                Map<String, BigDecimal> entryQtyUpMap = new HashMap<>(16);
                DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
                if (billEntry != null) {
                    for (DynamicObject entry : billEntry) {
                        if (entry != null) {
                            String entryId = entry.getString("entrysrcid");
                            // 同一源分录可能对应多行明细，需累加后比较
                            BigDecimal receiveBaseQtyUp = entryQtyUpMap.get(entryId);
                            if (receiveBaseQtyUp == null) {
                                receiveBaseQtyUp = entry.getBigDecimal("receivebaseqtyup");
                            } else {
                                receiveBaseQtyUp = receiveBaseQtyUp.add(entry.getBigDecimal("receivebaseqtyup"));
                            }

                            entryQtyUpMap.put(entryId, receiveBaseQtyUp);
                        }
                    }
                    // The second pass compares the accumulated sum, so every row sharing a failing
                    // source entry is reported. For example, rows 1 and 2 with 30 and 40 give 70,
                    // which is below 80 minus 5, or 75, so both rows fail.
                    for (int i = 0; i < billEntry.size(); i++) {
                        DynamicObject entry = billEntry.get(i);
                        if (entry != null) {
                            String entryId = entry.getString("entrysrcid");
                            BigDecimal receiveBaseQtyUp = entryQtyUpMap.get(entryId);
                            BigDecimal relateOutStockBaseQty = collaEntryMap.get(entryId);
                            // Each row of a failing source entry adds its own error. The row number is 1-based.
                            if (receiveBaseQtyUp != null && relateOutStockBaseQty != null && receiveBaseQtyUp.compareTo(relateOutStockBaseQty) < 0) {
                                String errMsg = ResManager.loadKDString("第%s行物料明细，“收货上限基本数量”必须大于等于协同订单的“关联发货基本数量-退货需补基本数量”。", "PM-W-143556", "scmc-pm-opplugin", i + 1);
                                this.addMessage(data, errMsg, ErrorLevel.Error);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a map from downstream entry id, as a string, to the related dispatch quantity minus
     * the refund quantity, with null quantities read as zero. The map is empty when no downstream
     * order is linked.
     */
    private Map<String, BigDecimal> fetchCollaEntryMap(Set<Long> orderIds) {
        // <entryId, qty>
        Map<String, BigDecimal> collaEntryMap = new HashMap<>();
        Set<Long> purOrderIds = new HashSet<>();
        // Follows the business-flow links down from the source orders to find every target row,
        // whatever its type.
        Map<Long, BFRowLinkDownNode> targetBills = BFTrackerServiceHelper.loadBillLinkDownNodes("pm_purorderbill", orderIds.toArray(new Long[0]), true);
        Long purOrderTableId = EntityMetadataCache.loadMainTableDefine(PUR_ORDER).getTableId();
        for (Map.Entry<Long, BFRowLinkDownNode> linkDownNodeEntry : targetBills.entrySet()) {
            // Keeps only target rows in the downstream order's main table and collects their bill
            // ids, so one order linked from several rows is queried once.
            List<BFRowLinkDownNode> targetNodes = linkDownNodeEntry.getValue().findTargetNodes(purOrderTableId);
            for (BFRowLinkDownNode targetNode : targetNodes) {
                purOrderIds.add(targetNode.getRowId().getBillId());
            }
        }

        if (!purOrderIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", purOrderIds);
            try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), PUR_ORDER,
                    POENTRYID + "," + RELATEOUTSTOCKBASEQTY + "," + SUMREFUNDBASEQTY,
                    qFilter.toArray(), null)) {
                for (Row row : ds) {
                    // Keys use the poentryid string so they match the entrysrcid strings read from
                    // the bill entries.
                    String entryId = row.getString(POENTRYID);
                    BigDecimal relateOutStockBaseQty = row.getBigDecimal(RELATEOUTSTOCKBASEQTY);
                    relateOutStockBaseQty = relateOutStockBaseQty == null ? BigDecimal.ZERO : relateOutStockBaseQty;
                    BigDecimal sumRefundBaseQty = row.getBigDecimal(SUMREFUNDBASEQTY);
                    sumRefundBaseQty = sumRefundBaseQty == null ? BigDecimal.ZERO : sumRefundBaseQty;
                    collaEntryMap.put(entryId, relateOutStockBaseQty.subtract(sumRefundBaseQty));
                }
            }
        }

        return collaEntryMap;
    }
}
