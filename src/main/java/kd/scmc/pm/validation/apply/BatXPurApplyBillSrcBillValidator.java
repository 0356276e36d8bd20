/*
 * Checks purchase request batch change bills against the requests they change. A first pass
 * collects source entry ids from the selected rows with normal change status. One query then loads
 * the matching pm_purapplybill lines into a map keyed by entry id. A second pass walks the rows
 * again and reports each mismatch as an error that carries the row number. Every check adds its
 * own message, so one row can collect several. Any exception is logged and replaced by one generic
 * business error.
 */
package kd.scmc.pm.validation.apply;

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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.BatXBillHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;

/**
 * 采购申请单批量变更单源单检查
 *
 */
public class BatXPurApplyBillSrcBillValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(BatXPurApplyBillSrcBillValidator.class);

    /**
     * 采购申请单查询字段
     */
    private static final String[] selectedProps = {"org", "billstatus", "changestatus", "billentry.id entryid",
        "billentry.material material", "billentry.unit unit", "billentry.qty qty"};

    /**
     * Every name here must match an alias or field in selectedProps, because row.get reads the
     * query columns by these names.
     */
    private static final String[] selectedFields =
        {"org", "billstatus", "changestatus", "entryid", "material", "unit", "qty"};

    /**
     * Checks each selected batch change row with a normal change status against the current
     * purchase request line: request found, organization, audit status, change status (while the
     * batch bill is saved), and unit, material and qty match.
     */
    @Override
    public void validate() {
        try {
            // 获取列表勾选行
            Set<Long> selectRows = BatXBillHelper.getSelectRows(this.getOption());
            // 所有变更单的源单分录id
            Set<Long> allNeedValidSBEntryIds = new HashSet<>();
            // The first pass only gathers ids, so a single query can fetch every request line
            // needed.
            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("entryentity");
                if (entrys == null) {
                    continue;
                }
                for (DynamicObject entry : entrys) {
                    // A null or empty selection means every row is checked.
                    if (selectRows != null && selectRows.size() != 0 && !selectRows.contains(entry.getPkValue())) {
                        continue;
                    }
                    // Rows in any other batch change status are never checked.
                    if (BatChangeStatusEnum.NORMAL.getValue().equals(entry.getString("changestatus"))) {
                        // The ids go into a set, so rows that point to the same request line are
                        // queried only once.
                        allNeedValidSBEntryIds.add(entry.getLong("xsbillentryid"));
                    }
                }
            }
            // With no row to check, no query runs and no message is added.
            if (allNeedValidSBEntryIds.size() == 0) {
                return;
            }

            // 采购申请单行数据
            Map<Long, Map<String, Object>> purApplyData = new HashMap<>(8);
            // Filtering on billentry.id returns one row per matching entry, with that request's
            // header fields repeated on each.
            QFilter q = new QFilter("billentry.id", "in", allNeedValidSBEntryIds);
            // try-with-resources closes the DataSet even if reading it fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purapplybill",
                String.join(",", selectedProps), new QFilter[] {q}, null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        Map<String, Object> data = new HashMap<>(8);
                        for (String field : selectedFields) {
                            data.put(field, row.get(field));
                        }
                        // Entries are keyed by entry id; each entry id comes back once, so no row
                        // overwrites another.
                        purApplyData.put(row.getLong("entryid"), data);
                    }
                }
            }

            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObject batXBill = extend.getDataEntity();
                DynamicObject org = (DynamicObject)batXBill.get("org");
                String billStatus = batXBill.getString("billstatus");
                DynamicObjectCollection entrys = batXBill.getDynamicObjectCollection("entryentity");
                if (entrys == null) {
                    continue;
                }
                // An index loop is used so the row number in the messages can be i + 1.
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    if (selectRows != null && selectRows.size() != 0 && !selectRows.contains(entry.getPkValue())) {
                        continue;
                    }
                    long xsBillId = entry.getLong("xsbillid");
                    long xsBillEntryId = entry.getLong("xsbillentryid");
                    // This repeats the first pass's filter and also skips rows with a zero source
                    // bill id or source entry id.
                    if (xsBillId == 0 || xsBillEntryId == 0 || !allNeedValidSBEntryIds.contains(xsBillEntryId)) {
                        // 只过滤非正常状态的行
                        continue;
                    }
                    Map<String, Object> data = purApplyData.get(xsBillEntryId);
                    if (data == null || data.size() == 0) {
                        // No request line came back for this id.
                        String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购申请单被删除，无法变更。",
                            "BatXPurApplyBillSrcBillValidator_0", "scmc-pm-opplugin", new Object[] {}), i + 1);
                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                        continue;
                    }
                    // The org check runs only when the batch bill has an org, and compares its
                    // primary key with equals against the queried org value.
                    if (org != null && !org.getPkValue().equals(data.get("org"))) {
                        String errMsg = String
                            .format(ResManager.loadKDString("变更明细第%s行，采购申请单“申请组织”与批量变更单“申请组织”不一致，请修改。",
                                "BatXPurApplyBillSrcBillValidator_1", "scmc-pm-opplugin", new Object[] {}), i + 1);
                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                    }
                    // Any status other than audited fails, including a null status.
                    if (!BillStatusEnum.AUDIT.getValue().equals(data.get("billstatus"))) {
                        String errMsg = String.format(
                            ResManager.loadKDString("变更明细第%s行，采购申请单状态不是“已审核”，无法变更。",
                                "BatXPurApplyBillSrcBillValidator_2", "scmc-pm-opplugin", new Object[] {}), i + 1);
                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                    }
                    // The changing/revising check applies only while the batch change bill is
                    // still saved.
                    if (BillStatusEnum.SAVE.getValue().equals(billStatus)
                        && (ChangeStatusEnum.CHANGING.getValue().equals(data.get("changestatus"))
                            || ChangeStatusEnum.REVISING.getValue().equals(data.get("changestatus")))) {
                        String errMsg = String.format(
                            ResManager.loadKDString("变更明细第%s行，采购申请单变更状态为“变更中”，无法变更。",
                                "BatXPurApplyBillSrcBillValidator_3", "scmc-pm-opplugin", new Object[] {}), i + 1);
                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                    }
                    // The unit and material checks are skipped when the batch row leaves that
                    // field empty.
                    DynamicObject unit = (DynamicObject)entry.get("unit");
                    if (unit != null && !unit.getPkValue().equals(data.get("unit"))) {
                        String errMsg = String.format(
                            ResManager.loadKDString("变更明细第%s行，与采购申请单行“计量单位”不一致，无法变更。",
                                "BatXPurApplyBillSrcBillValidator_4", "scmc-pm-opplugin", new Object[] {}), i + 1);
                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                    }
                    DynamicObject material = (DynamicObject)entry.get("material");
                    if (material != null && !material.getPkValue().equals(data.get("material"))) {
                        String errMsg = String.format(
                            ResManager.loadKDString("变更明细第%s行，与采购申请单行“物料编码”不一致，无法变更。",
                                "BatXPurApplyBillSrcBillValidator_5", "scmc-pm-opplugin", new Object[] {}), i + 1);
                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                    }
                    // A null qty on the batch row skips the quantity check.
                    BigDecimal qty = entry.getBigDecimal("qty");
                    // compareTo is used, so 10 and 10.00 count as equal.
                    if (qty != null && qty.compareTo((BigDecimal)data.get("qty")) != 0) {
                        String errMsg = String.format(
                            ResManager.loadKDString("变更明细第%s行，与采购申请单行“数量”不一致，无法变更。",
                                "BatXPurApplyBillSrcBillValidator_6", "scmc-pm-opplugin", new Object[] {}), i + 1);
                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                    }
                }
            }
        } catch (Exception e) {
            // Every exception in the checks ends here; the real cause is only in the log.
            log.error(e);
            throw new KDBizException(
                ResManager.loadKDString("校验失败。", "BatXPurApplyBillSrcBillValidator_7", "scmc-pm-opplugin", new Object[] {}));
        }
    }
}
