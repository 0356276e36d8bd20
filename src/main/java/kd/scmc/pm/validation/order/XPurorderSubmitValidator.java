/*
 * Checks material-row quantities on change bills at submission. Two bill parameters choose the
 * rule set. When the delete-line option and the change-bill option are both on, a zero quantity is
 * rejected on added rows, and on updated rows whose source row still has a positive quantity.
 * Otherwise every row needs a non-zero quantity and not all rows may be cancelled. Source
 * quantities are fetched once per validate call into srcBillEntryMap, which checkEntryAndAmount
 * reads, so the map is filled before the per-bill loop.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;

public class XPurorderSubmitValidator extends AbstractValidator {

    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Maps a source material entry id to its qty as a BigDecimal. It is replaced on each validate
     * call and stays empty when no lookup was needed.
     */
    private Map<Long, Object> srcBillEntryMap = new HashMap<>(16);

    @Override
    public void validate() {
        // Both parameters are read once for the whole batch; the delete-line option is looked up
        // by this validator's entity key.
        Boolean cancelDelete = BillParameterHelper.getIsEnableDeleteLine(this.getEntityKey());
        Boolean isEnableXSPurOrderBill = BillParameterHelper.getIsEnableXSPurOrderBill();
        this.srcBillEntryMap = this.querySrcBillEntryMap(isEnableXSPurOrderBill, cancelDelete);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // A null bill is skipped. The delete-line branch applies only when both parameters are
            // true, and any other combination falls to the row checks below.
            if (bill == null) {
                continue;
            }

            // 是否启用删除分录行
            if (cancelDelete != null && isEnableXSPurOrderBill && cancelDelete) {
                // 值为true,则处理变更单
                checkEntryAndAmount(data);

            } else {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                boolean isAllCancel = true;
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject billEntry = entrys.get(i);
                    BigDecimal qty = billEntry.getBigDecimal("qty");
                    // Null and any zero value such as 0.00 are rejected whatever the change type,
                    // cancelled rows included.
                    if (qty == null || BigDecimal.ZERO.compareTo(qty) == 0) {
                        this.addMessage(data,
                            String.format(ResManager.loadKDString("请填写“物料明细”第%s行“数量”。",
                                "XPurorderSubmitValidator_2", "scmc-pm-opplugin", new Object[0]), i + 1),
                            ErrorLevel.Error);
                    }
                    if (!ChangeTypeEnum.CANCEL.getValue()
                        .equals(billEntry.getString("entrychangetype"))) {
                        isAllCancel = false;
                    }
                }
                // A bill with no material rows also leaves isAllCancel true and gets this error.
                if (isAllCancel) {
                    this.addMessage(data,
                        ResManager.loadKDString("物料明细不允许全部取消。", "XPurorderSubmitValidator_0",
                            "scmc-pm-opplugin", new Object[0]),
                        ErrorLevel.Error);
                }
            }
        }        
    }
    
    /**
     * Collects source entry ids only for UPDATE rows whose qty is exactly zero, and only when the
     * delete-line option is on. It returns an empty map without querying when the change-bill
     * option is off or no such row exists. Example: an UPDATE row with qty 0 and entrysrcid 501
     * queries source entry 501, and a source qty of 10 gives 501 → 10.
     */
    private Map<Long, Object> querySrcBillEntryMap(Boolean isEnableXSPurOrderBill, Boolean cancelDelete) {
        Map<Long, Object> result = new HashMap<>(16);
        if (isEnableXSPurOrderBill == null || !isEnableXSPurOrderBill) {
            return result;
        }
        Set<Long> srcBillEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if (bill != null && cancelDelete != null && cancelDelete) {
                DynamicObjectCollection xBillEntry = bill.getDynamicObjectCollection("billentry");
                if (xBillEntry == null || xBillEntry.size() == 0) {
                    continue;
                }
                for (int i = 0; i < xBillEntry.size(); i++) {
                    DynamicObject entry = xBillEntry.get(i);
                    if (entry == null) {
                        continue;
                    }
                    BigDecimal qty = entry.getBigDecimal("qty");
                    String changeType = entry.getString("entrychangetype");
                    if (qty == null || qty.compareTo(ZERO) != 0
                            || !ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                        continue;
                    }
                    srcBillEntryIds.add(entry.getLong("entrysrcid"));
                }
            }            
        }
        if (srcBillEntryIds.isEmpty()) {
            return result;
        }
        // Try-with-resources closes the DataSet after all rows are read.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
            "id,billentry.id as entryid,billentry.qty as qty",
            new QFilter[] { new QFilter("billentry.id", "in", srcBillEntryIds) }, null);) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                result.put(row.getLong("entryid"), row.getBigDecimal("qty"));
            }
        }
        return result;
    }
    
    /**
     * An ADDNEW row with qty 0 is always an error. An UPDATE row with qty 0 is an error only when
     * its source qty was found and is positive, so a source qty of 0 or a source missing from the
     * map passes. Rows with a null qty pass both tests.
     */
    private void checkEntryAndAmount(ExtendedDataEntity extend) {
        if (extend == null) {
            return;
        }
        DynamicObject xBill = extend.getDataEntity();
        if (xBill == null) {
            return;
        }
        DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("billentry");
        if (xBillEntry == null || xBillEntry.size() == 0) {
            return;
        }
        for (int i = 0; i < xBillEntry.size(); i++) {
            int seq = i + 1;
            DynamicObject entry = xBillEntry.get(i);
            if (entry == null) {
                continue;
            }
            BigDecimal qty = entry.getBigDecimal("qty");
            String changeType = entry.getString("entrychangetype");
            if (qty != null && qty.compareTo(ZERO) == 0
                    && ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                // An empty map means no source quantities were fetched, so no UPDATE row can be
                // flagged.
                if (this.srcBillEntryMap.isEmpty()) {
                    continue;
                }
                Long billentrysrcid = entry.getLong("entrysrcid");
                if (billentrysrcid == null || this.srcBillEntryMap.get(billentrysrcid) == null) {
                    continue;
                }
                BigDecimal srcQty = (BigDecimal)this.srcBillEntryMap.get(billentrysrcid);
                if (srcQty == null || srcQty.compareTo(ZERO) <= 0) {
                    continue;
                }
                String msg =
                        ResManager.loadKDString("请填写“物料明细”第%1$s行:数量。", "XPurContractSubmitValidator_6",
                            "scmc-conm-opplugin", new Object[0]);
                this.addMessage(extend, String.format(msg, seq), ErrorLevel.Error);
            }
            if (qty != null && qty.compareTo(ZERO) == 0
                    && ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行:数量。",
                    "XPurContractSubmitValidator_6", "scmc-conm-opplugin", new Object[0]);
                this.addMessage(extend, String.format(msg, seq), ErrorLevel.Error);
            }            
        }
    }
}
